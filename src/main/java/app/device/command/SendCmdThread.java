/*
 * Writes fixed command frames to the device through one static DeviceConnection that every
 * instance and static method shares. Each constructor call replaces that connection and records
 * the new instance as current. Any thread can call the static send methods; each recomputes the
 * trailing checksum in place on its command array before writing. run() sends a keep-alive frame
 * every 5 s until stopped, then release() closes the connection and clears ResponseBuffer only if
 * this instance is still current.
 */
package app.device.command;

import android.util.Log;

import app.device.core.DeviceConnection;
import app.device.core.StoppableThread;

public class SendCmdThread extends StoppableThread {
    /**
     * The command templates: send() overwrites the last byte of each one with the checksum of the
     * bytes before it, so the stored final byte is replaced on every send.
     */
    private static byte[] configCmd = new byte[]{-86, 85, 15, 3, -123, 1, 36};
    private static DeviceConnection connection;
    /**
     * The latest constructed instance; see release().
     */
    private static volatile SendCmdThread current;
    // CRC-8 lookup table used for the trailing checksum byte
    static byte[] crcTable = new byte[]{0, 94, -68, -30, 97, 63, -35, -125, -62, -100, 126, 32, -93, -3, 31, 65, -99, -61, 33, 127, -4, -94, 64, 30, 95, 1, -29, -67, 62, 96, -126, -36, 35, 125, -97, -63, 66, 28, -2, -96, -31, -65, 93, 3, -128, -34, 60, 98, -66, -32, 2, 92, -33, -127, 99, 61, 124, 34, -64, -98, 29, 67, -95, -1, 70, 24, -6, -92, 39, 121, -101, -59, -124, -38, 56, 102, -27, -69, 89, 7, -37, -123, 103, 57, -70, -28, 6, 88, 25, 71, -91, -5, 120, 38, -60, -102, 101, 59, -39, -121, 4, 90, -72, -26, -89, -7, 27, 69, -58, -104, 122, 36, -8, -90, 68, 26, -103, -57, 37, 123, 58, 100, -122, -40, 91, 5, -25, -71, -116, -46, 48, 110, -19, -77, 81, 15, 78, 16, -14, -84, 47, 113, -109, -51, 17, 79, -83, -13, 112, 46, -52, -110, -45, -115, 111, 49, -78, -20, 14, 80, -81, -15, 19, 77, -50, -112, 114, 44, 109, 51, -47, -113, 12, 82, -80, -18, 50, 108, -114, -48, 83, 13, -17, -79, -16, -82, 76, 18, -111, -49, 45, 115, -54, -108, 118, 40, -85, -11, 23, 73, 8, 86, -76, -22, 105, 55, -43, -117, 87, 9, -21, -75, 54, 104, -118, -44, -107, -53, 41, 119, -12, -86, 72, 22, -23, -73, 85, 11, -120, -42, 52, 106, 43, 117, -105, -55, 74, 20, -10, -88, 116, 42, -56, -106, 21, 75, -87, -9, -74, -24, 10, 84, -41, -119, 107, 53};
    private static byte[] keepAliveCmd = new byte[]{-86, 85, 15, 3, -128, 5, -123};
    private static byte[] pingCmd = new byte[]{-86, 85, 15, 2, -125, 119};
    private static byte[] resetCmd = new byte[]{-86, 85, 15, 3, -123, 0, 122};
    private static byte[] startCmd = new byte[]{-86, 85, 15, 3, -124, 1, -32};
    private static byte[] statusCmd = new byte[]{-86, 85, 15, 3, -124, 0, -66};
    /**
     * AnalyseThread also reads this flag, so one switch turns on hex logging of both sent and
     * received frames.
     */
    public static boolean debugLogging;

    public SendCmdThread(DeviceConnection conn) {
        connection = conn;
        current = this;
    }

    public static void sendPing() {
        send(pingCmd);
    }

    public static void sendConfig() {
        send(configCmd);
    }

    public static void sendStart() {
        send(startCmd);
    }

    public static void sendReset() {
        send(resetCmd);
    }

    public static void sendStatus() {
        send(statusCmd);
    }

    @Override
    public void run() {
        super.run();
        try {
            // The sleep follows each send, so the first keep-alive goes out as soon as the thread
            // starts.
            while (!this.stopped) {
                send(keepAliveCmd);
                Thread.sleep(5000);
            }
            release();
        } catch (Exception e) {
            // An interrupt during sleep lands here, so the connection is still closed and the
            // buffer still cleared, unless a newer thread has taken them over.
            e.printStackTrace();
            release();
        } catch (Throwable th) {
            release();
            // The error is rethrown only after release has run, so it still propagates to the
            // thread.
            throw th;
        }
    }

    /**
     * Only the latest constructed instance closes the connection and clears the buffer when it
     * ends, so an older thread that wakes late leaves the newer one's connection open.
     */
    private void release() {
        if (current == this) {
            if (connection != null) {
                connection.close();
            }
            ResponseBuffer.clear();
        }
    }

    private static void send(byte[] cmdToSend) {
        // Without a connection the command is dropped along with its checksum and logging.
        if (connection != null) {
            computeChecksum(cmdToSend, cmdToSend.length);
            logSentBytes(cmdToSend);
            connection.write(cmdToSend);
        }
    }

    // Writes the checksum of the first length - 1 bytes into the last byte.
    public static void computeChecksum(byte[] buffer, int length) {
        // Table-driven: each byte is XORed into the running value, and & 255 turns the possibly
        // negative result into an index from 0 to 255. For a first byte of -86 and length 2, the
        // index is 170, so buffer[1] becomes crcTable[170]. length must be between 1 and
        // buffer.length.
        byte checksum = 0;
        int buffer_index = 0;
        while (buffer_index < length - 1) {
            checksum = crcTable[(checksum ^ buffer[buffer_index]) & 255];
            buffer_index++;
        }
        buffer[buffer_index] = checksum;
    }

    private static void logSentBytes(byte[] data) {
        if (debugLogging) {
            String sbuffer = "";
            for (int i = 0; i < data.length; i++) {
                // %02x prints a negative byte as its two's-complement hex, so -86 appears as aa.
                sbuffer += String.format("%02x ", data[i]);
            }
            Log.i("FOSendCMDThread", "send cmd->" + sbuffer);
        }
    }
}
