package app.device.command;

import android.util.Log;

import app.device.core.DeviceConnection;
import app.device.core.StoppableThread;

/**
 * Commands live in shared static arrays and go out over one static connection. The thread itself
 * only sends keep-alives.
 */
public class SendCmdThread extends StoppableThread {
    /**
     * Each command is three leading bytes, then a length counting the bytes after it, then the
     * opcode and argument, then a checksum. Here 3 covers 0x85, 0x01 and the checksum.
     */
    private static byte[] configCmd = new byte[]{(byte) -86, (byte) 85, (byte) 15, (byte) 3, (byte) -123, (byte) 1, (byte) 36};
    private static DeviceConnection connection;
    /**
     * The latest constructed instance; only it closes the connection and clears the buffer when it
     * ends, so an older thread that wakes late leaves the newer one's connection open.
     */
    private static volatile SendCmdThread current;
    // CRC-8 lookup table used for the trailing checksum byte
    static byte[] crcTable = new byte[]{(byte) 0, (byte) 94, (byte) -68, (byte) -30, (byte) 97, (byte) 63, (byte) -35, (byte) -125, (byte) -62, (byte) -100, (byte) 126, (byte) 32, (byte) -93, (byte) -3, (byte) 31, (byte) 65, (byte) -99, (byte) -61, (byte) 33, (byte) 127, (byte) -4, (byte) -94, (byte) 64, (byte) 30, (byte) 95, (byte) 1, (byte) -29, (byte) -67, (byte) 62, (byte) 96, (byte) -126, (byte) -36, (byte) 35, (byte) 125, (byte) -97, (byte) -63, (byte) 66, (byte) 28, (byte) -2, (byte) -96, (byte) -31, (byte) -65, (byte) 93, (byte) 3, (byte) -128, (byte) -34, (byte) 60, (byte) 98, (byte) -66, (byte) -32, (byte) 2, (byte) 92, (byte) -33, (byte) -127, (byte) 99, (byte) 61, (byte) 124, (byte) 34, (byte) -64, (byte) -98, (byte) 29, (byte) 67, (byte) -95, (byte) -1, (byte) 70, (byte) 24, (byte) -6, (byte) -92, (byte) 39, (byte) 121, (byte) -101, (byte) -59, (byte) -124, (byte) -38, (byte) 56, (byte) 102, (byte) -27, (byte) -69, (byte) 89, (byte) 7, (byte) -37, (byte) -123, (byte) 103, (byte) 57, (byte) -70, (byte) -28, (byte) 6, (byte) 88, (byte) 25, (byte) 71, (byte) -91, (byte) -5, (byte) 120, (byte) 38, (byte) -60, (byte) -102, (byte) 101, (byte) 59, (byte) -39, (byte) -121, (byte) 4, (byte) 90, (byte) -72, (byte) -26, (byte) -89, (byte) -7, (byte) 27, (byte) 69, (byte) -58, (byte) -104, (byte) 122, (byte) 36, (byte) -8, (byte) -90, (byte) 68, (byte) 26, (byte) -103, (byte) -57, (byte) 37, (byte) 123, (byte) 58, (byte) 100, (byte) -122, (byte) -40, (byte) 91, (byte) 5, (byte) -25, (byte) -71, (byte) -116, (byte) -46, (byte) 48, (byte) 110, (byte) -19, (byte) -77, (byte) 81, (byte) 15, (byte) 78, (byte) 16, (byte) -14, (byte) -84, (byte) 47, (byte) 113, (byte) -109, (byte) -51, (byte) 17, (byte) 79, (byte) -83, (byte) -13, (byte) 112, (byte) 46, (byte) -52, (byte) -110, (byte) -45, (byte) -115, (byte) 111, (byte) 49, (byte) -78, (byte) -20, (byte) 14, (byte) 80, (byte) -81, (byte) -15, (byte) 19, (byte) 77, (byte) -50, (byte) -112, (byte) 114, (byte) 44, (byte) 109, (byte) 51, (byte) -47, (byte) -113, (byte) 12, (byte) 82, (byte) -80, (byte) -18, (byte) 50, (byte) 108, (byte) -114, (byte) -48, (byte) 83, (byte) 13, (byte) -17, (byte) -79, (byte) -16, (byte) -82, (byte) 76, (byte) 18, (byte) -111, (byte) -49, (byte) 45, (byte) 115, (byte) -54, (byte) -108, (byte) 118, (byte) 40, (byte) -85, (byte) -11, (byte) 23, (byte) 73, (byte) 8, (byte) 86, (byte) -76, (byte) -22, (byte) 105, (byte) 55, (byte) -43, (byte) -117, (byte) 87, (byte) 9, (byte) -21, (byte) -75, (byte) 54, (byte) 104, (byte) -118, (byte) -44, (byte) -107, (byte) -53, (byte) 41, (byte) 119, (byte) -12, (byte) -86, (byte) 72, (byte) 22, (byte) -23, (byte) -73, (byte) 85, (byte) 11, (byte) -120, (byte) -42, (byte) 52, (byte) 106, (byte) 43, (byte) 117, (byte) -105, (byte) -55, (byte) 74, (byte) 20, (byte) -10, (byte) -88, (byte) 116, (byte) 42, (byte) -56, (byte) -106, (byte) 21, (byte) 75, (byte) -87, (byte) -9, (byte) -74, (byte) -24, (byte) 10, (byte) 84, (byte) -41, (byte) -119, (byte) 107, (byte) 53};
    private static byte[] keepAliveCmd = new byte[]{(byte) -86, (byte) 85, (byte) 15, (byte) 3, Byte.MIN_VALUE, (byte) 5, (byte) -123};
    /**
     * Length 2 covers only the opcode and the checksum.
     */
    private static byte[] pingCmd = new byte[]{(byte) -86, (byte) 85, (byte) 15, (byte) 2, (byte) -125, (byte) 119};
    private static byte[] resetCmd = new byte[]{(byte) -86, (byte) 85, (byte) 15, (byte) 3, (byte) -123, (byte) 0, (byte) 122};
    private static byte[] startCmd = new byte[]{(byte) -86, (byte) 85, (byte) 15, (byte) 3, (byte) -124, (byte) 1, (byte) -32};
    private static byte[] statusCmd = new byte[]{(byte) -86, (byte) 85, (byte) 15, (byte) 3, (byte) -124, (byte) 0, (byte) -66};
    /**
     * Read by both the send and analyse threads to decide whether bytes are logged.
     */
    public static boolean debugLogging;

    public SendCmdThread(DeviceConnection conn) {
        // Static, so the latest constructed instance sets the connection every send() uses.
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
            while (!this.stopped) {
                // The first keep-alive goes out immediately. A stop request is only seen after the
                // 5 s sleep ends.
                send(keepAliveCmd);
                Thread.sleep(5000);
            }
            if (current == this && connection != null) {
                connection.close();
            }
            if (current == this) ResponseBuffer.clear();
        } catch (Exception e) {
            // An interrupt during sleep lands here, so the connection is still closed and the
            // buffer still cleared, unless a newer thread has taken them over.
            e.printStackTrace();
            if (current == this && connection != null) {
                connection.close();
            }
            if (current == this) ResponseBuffer.clear();
        } catch (Throwable th) {
            if (current == this && connection != null) {
                connection.close();
            }
            if (current == this) ResponseBuffer.clear();
            // Errors are rethrown only after the same cleanup.
            throw th;
        }
    }

    private static void send(byte[] cmdToSend) {
        // Sending is skipped silently until a connection has been given.
        if (connection != null) {
            // Rewrites the last byte in place in the shared array, so the stored trailing value
            // never reaches the device.
            computeChecksum(cmdToSend, cmdToSend.length);
            logSentBytes(cmdToSend);
            // The fresh checksum has to be in place before the write.
            connection.write(cmdToSend);
        }
    }

    // Writes the checksum of the first length - 1 bytes into the last byte.
    public static void computeChecksum(byte[] buffer, int length) {
        // With length 0 or 1 the loop never runs, and 0 is written to buffer[0].
        byte checksum = (byte) 0;
        int buffer_index = 0;
        while (buffer_index < length - 1) {
            // The byte XOR sign-extends, so the mask keeps the index within 0..255.
            checksum = crcTable[(checksum ^ buffer[buffer_index]) & 255];
            buffer_index++;
        }
        buffer[buffer_index] = checksum;
    }

    private static void logSentBytes(byte[] data) {
        if (debugLogging) {
            String sbuffer = "";
            for (int i = 0; i < data.length; i++) {
                sbuffer = new StringBuilder(String.valueOf(sbuffer)).append(String.format("%02x", new Object[]{Byte.valueOf(data[i])})).append(" ").toString();
            }
            Log.i("FOSendCMDThread", "send cmd->" + sbuffer);
        }
    }
}
