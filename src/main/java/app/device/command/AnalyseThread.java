/*
 * Decodes frames from the shared ReceiveThread.receivedBytes list and turns each one into a
 * listener callback. run() loops until stopped, holding this thread's monitor and then
 * ReceiveThread.lock, and calls parseFrames() whenever bytes are queued. parseFrames() asks
 * CommandFrameParser how many frames are counted in the list, then consumes each one byte by byte
 * from index 0, choosing the decoding by the frame's type byte. The type 3 frame also refills
 * ResponseBuffer.buffer, which ThreadManager and SendCmdThread clear.
 */
package app.device.command;

import android.util.Log;

import app.device.core.Analyser;
import app.device.core.ByteParts;
import app.device.core.DataItem;
import app.device.core.FrameParser;
import app.device.core.ReceiveThread;
import app.device.core.StoppableThread;

import java.util.ArrayList;
import java.util.List;

public class AnalyseThread extends StoppableThread implements Analyser {
    private AnalyseListener listener;
    private FrameParser parser;

    public AnalyseThread(AnalyseListener listener) {
        this.listener = listener;
        this.parser = new CommandFrameParser();
    }

    public void parseFrames() {
        // The count is taken once, before any bytes are removed, so frames completed later are
        // handled by a later call.
        int numFrames = this.parser.countFrames(ReceiveThread.receivedBytes);
        for (int f = 0; f < numFrames; f++) {
            try {
                // Logging comes before any removal because logReceived reads the length at index 3
                // of the still intact frame.
                logReceived();
                // Frame layout as consumed here: three leading bytes, discarded; a length byte; a
                // type byte; the payload; one trailing byte. The length counts the type byte, the
                // payload and the trailing byte, so a frame spans length + 4 bytes.
                ReceiveThread.receivedBytes.remove(0);
                ReceiveThread.receivedBytes.remove(0);
                ReceiveThread.receivedBytes.remove(0);
                // & 255 reads the byte as unsigned, so 0x90 gives a length of 144 rather than
                // -112.
                int len = ReceiveThread.receivedBytes.remove(0).byteValue() & 255;
                // The boxed Byte is unboxed for the switch. Types 0, 4 and 5 consume one payload
                // byte, and any other type consumes no payload before the trailing byte is
                // removed.
                switch (ReceiveThread.receivedBytes.remove(0)) {
                    case 0:
                        ReceiveThread.receivedBytes.remove(0);
                        break;
                    case 1:
                        int spo2 = ReceiveThread.receivedBytes.remove(0).byteValue() & 255;
                        // Pulse rate is two bytes, low byte first: 0x48 then 0x01 gives 72 + 256 =
                        // 328.
                        int pulseRate = (ReceiveThread.receivedBytes.remove(0).byteValue() & 255) + ((ReceiveThread.receivedBytes.remove(0).byteValue() & 255) << 8);
                        int pi = ReceiveThread.receivedBytes.remove(0).byteValue() & 255;
                        int flags = ReceiveThread.receivedBytes.remove(0).byteValue() & 255;
                        int powerBits = ReceiveThread.receivedBytes.remove(0).byteValue() & 255;
                        // PI is in tenths (123 gives 12.3). status is true when flag bit 1 is 0.
                        // Mode is the top two flag bits (0..3). Power is the low five bits in
                        // tenths (0..3.1). Power level is the top two bits of powerBits.
                        this.listener.reportSpO2(spo2, pulseRate, pi / 10.0F, ((flags & 2) >>> 1) == 0, (flags & 192) >>> 6, (powerBits & 31) / 10.0F, (powerBits >> 6) & 3);
                        break;
                    case 2:
                        List<DataItem> itemsList = new ArrayList<>();
                        // The payload length is len minus the type byte and the trailing byte, and
                        // each payload byte becomes one item.
                        for (int j = 0; j < len - 2; j++) {
                            DataItem item = new DataItem();
                            int current = ReceiveThread.receivedBytes.remove(0).byteValue() & 255;
                            // The low seven bits are the value and the top bit sets flag: 0x85
                            // (133) gives value 5 with flag 1, while 0x05 gives value 5 with flag
                            // left unset.
                            item.value = current & Byte.MAX_VALUE;
                            if (current > Byte.MAX_VALUE) {
                                item.flag = 1;
                            }
                            itemsList.add(item);
                        }
                        this.listener.reportItems(itemsList);
                        break;
                    case 3:
                        byte hardwareByte = ReceiveThread.receivedBytes.remove(0);
                        // The first payload byte is split by ByteParts.high and ByteParts.low into
                        // identifyValue and hardware, and the second into firmId and probeType.
                        int identifyValue = ByteParts.high(hardwareByte);
                        int hardware = ByteParts.low(hardwareByte);
                        byte firmwareByte = ReceiveThread.receivedBytes.remove(0);
                        int firmId = ByteParts.high(firmwareByte);
                        int probeType = ByteParts.low(firmwareByte);
                        this.listener.reportDeviceInfo(firmId, probeType, identifyValue, hardware);
                        ResponseBuffer.buffer = "";
                        // Drains the rest of the payload, len - 4 bytes, into the buffer as decimal
                        // text with no separator. The trailing byte is left for the removal below.
                        for (int k = 4; k < len; k++) {
                            // String.valueOf on a Byte gives signed decimal, so 0x0C is appended
                            // as 12 and 0xFF as -1.
                            ResponseBuffer.buffer += String.valueOf(ReceiveThread.receivedBytes.remove(0));
                        }
                        break;
                    case 4:
                        ReceiveThread.receivedBytes.remove(0);
                        break;
                    case 5:
                        ReceiveThread.receivedBytes.remove(0);
                        break;
                    default:
                        break;
                }
                // Drops the trailing byte that ends every frame type, leaving the next frame's
                // first byte at index 0.
                ReceiveThread.receivedBytes.remove(0);
            } catch (Exception e) {
                // Running out of bytes mid-frame makes remove(0) throw, which ends this call with
                // the bytes removed so far already gone; run() calls again while bytes remain.
                e.printStackTrace();
                return;
            }
        }
    }

    private void logReceived() {
        if (SendCmdThread.debugLogging) {
            // The length byte plus the four bytes up to and including it gives the whole frame
            // size, which is logged as two-digit hex.
            int len = (ReceiveThread.receivedBytes.get(3).byteValue() & 255) + 4;
            String str = "";
            for (int i = 0; i < len; i++) {
                str += String.format("%02x ", ReceiveThread.receivedBytes.get(i));
            }
            Log.d("AnalyseData", "receive->" + str);
        }
    }

    @Override
    public void run() {
        super.run();
        while (!this.stopped) {
            try {
                // wait() releases this monitor and blocks until notified; after waking, the code
                // goes on to parse without checking paused or stopped again.
                synchronized (this) {
                    if (this.paused) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // While ReceiveThread.lock is null the loop simply repeats.
                    if (ReceiveThread.lock != null) {
                        synchronized (ReceiveThread.lock) {
                            if (ReceiveThread.receivedBytes.size() > 0) {
                                parseFrames();
                            } else {
                                // With nothing queued it sleeps 50 ms while still holding the
                                // lock.
                                Thread.sleep(50);
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                // An exception here, including an interrupt during the sleep, ends the thread.
                e2.printStackTrace();
                return;
            }
        }
    }
}
