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

/**
 * Takes whole frames off the shared receive queue and hands each one, decoded by its type byte, to
 * the listener.
 */
public class AnalyseThread extends StoppableThread implements Analyser {
    private AnalyseListener listener;
    private FrameParser parser;

    public AnalyseThread(AnalyseListener listener) {
        this.listener = listener;
        this.parser = new CommandFrameParser();
    }

    /**
     * Must run while holding ReceiveThread.lock. Frame as consumed: three leading bytes, a length
     * byte, a type byte, the payload, then one trailing byte.
     */
    public void parseFrames() {
        // Counted first, so the loop only removes frames the parser reports as complete.
        int numFrames = this.parser.countFrames(ReceiveThread.receivedBytes);
        for (int f = 0; f < numFrames; f++) {
            try {
                // Has to run before the removals, because it reads the length byte at index 3.
                logReceived();
                ReceiveThread.receivedBytes.remove(0);
                ReceiveThread.receivedBytes.remove(0);
                ReceiveThread.receivedBytes.remove(0);
                // Counts the bytes from the type byte through the trailing byte. For example, 5
                // gives a 9-byte frame, and a type 2 frame of that length carries 3 items.
                int len = ReceiveThread.receivedBytes.remove(0).byteValue() & 255;
                int i;
                switch ((byte) (ReceiveThread.receivedBytes.remove(0).byteValue() & 255)) {
                    case (byte) 0:
                        ReceiveThread.receivedBytes.remove(0);
                        break;
                    case (byte) 1:
                        i = ReceiveThread.receivedBytes.remove(0).byteValue() & 255;
                        // Little-endian, low byte first: 0x34 then 0x12 gives 0x1234 = 4660.
                        int logicChannel = (ReceiveThread.receivedBytes.remove(0).byteValue() & 255) + ((ReceiveThread.receivedBytes.remove(0).byteValue() & 255) << 8);
                        int cpuValue = ReceiveThread.receivedBytes.remove(0).byteValue() & 255;
                        int flags = ReceiveThread.receivedBytes.remove(0).byteValue() & 255;
                        int levelBits = ReceiveThread.receivedBytes.remove(0).byteValue() & 255;
                        // Value is in tenths (123 gives 12.3). bitClear is true when flag bit 1 is
                        // 0. Mode is the top two flag bits (0..3). Level is the low five bits in
                        // tenths (0..3.1). State is the top two bits of levelBits.
                        this.listener.reportMotion(i, logicChannel, ((float) cpuValue) / 10.0F, ((flags & 2) >>> 1) == 0, (flags & 192) >>> 6, ((float) (levelBits & 31)) / 10.0F, (levelBits >> 6) & 3);
                        break;
                    case (byte) 2:
                        List<DataItem> itemsList = new ArrayList();
                        // len - 2 leaves out the type byte and the trailing byte. If len is below
                        // 2, the list is empty.
                        for (int j = 0; j < len - 2; j++) {
                            DataItem item = new DataItem();
                            int current = ReceiveThread.receivedBytes.remove(0).byteValue() & 255;
                            item.value = current & Byte.MAX_VALUE;
                            // The high bit becomes flag 1 and the low seven bits the value, so
                            // 0x85 gives value 5 with flag 1.
                            if (current > Byte.MAX_VALUE) {
                                item.flag = 1;
                            }
                            itemsList.add(item);
                        }
                        this.listener.reportItems(itemsList);
                        break;
                    case (byte) 3:
                        byte b = (byte) ReceiveThread.receivedBytes.remove(0).byteValue();
                        int ch = ByteParts.high(b);
                        int cmd = ByteParts.low(b);
                        byte stat = (byte) ReceiveThread.receivedBytes.remove(0).byteValue();
                        int pn = ByteParts.high(stat);
                        int speed = ByteParts.low(stat);
                        this.listener.reportPosition(pn, speed, ch, cmd);
                        ResponseBuffer.buffer = "";
                        // Drains the rest of the payload, len - 4 bytes, into the buffer as decimal
                        // text with no separator. The trailing byte is left for the removal below.
                        for (int k = 4; k < len; k++) {
                            ResponseBuffer.buffer += String.valueOf(ReceiveThread.receivedBytes.remove(0));
                        }
                        break;
                    case (byte) 4:
                        ReceiveThread.receivedBytes.remove(0).byteValue();
                        break;
                    case (byte) 5:
                        ReceiveThread.receivedBytes.remove(0);
                        break;
                    default:
                        break;
                }
                // Trailing byte of every frame type.
                ReceiveThread.receivedBytes.remove(0);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, such as the queue running short, ends this pass. Bytes already
                // removed are not put back.
                return;
            }
        }
    }

    private void logReceived() {
        if (SendCmdThread.debugLogging) {
            // The length byte plus the four bytes before it gives the whole frame. get() leaves
            // the queue unchanged.
            int len = (ReceiveThread.receivedBytes.get(3).byteValue() & 255) + 4;
            String str = "";
            for (int i = 0; i < len; i++) {
                str = new StringBuilder(String.valueOf(str)).append(String.format("%02x", new Object[]{ReceiveThread.receivedBytes.get(i)})).append(" ").toString();
            }
            Log.d("AnalyseData", "receive->" + str);
        }
    }

    @Override
    public void run() {
        super.run();
        while (!this.stopped) {
            try {
                synchronized (this) {
                    // A paused thread waits on its own monitor and resumes parsing when notified.
                    if (this.paused) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (ReceiveThread.lock != null) {
                        synchronized (ReceiveThread.lock) {
                            // The 50 ms sleep happens while the receive lock is still held.
                            if (ReceiveThread.receivedBytes.size() > 0) {
                                parseFrames();
                            } else {
                                Thread.sleep(50);
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                // Any exception other than an interrupt during wait ends the thread for good.
                return;
            }
        }
    }
}
