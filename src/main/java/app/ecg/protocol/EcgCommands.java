/*
 * Builds outgoing command packets and decodes incoming ones for the ECG patch. Each command is
 * framed as 0x02, a two-character ASCII prefix, parameters, two ASCII hex checksum digits and a
 * closing 0x03; builders fill the frame through writeHeader and then appendChecksum. Incoming
 * packets use a different scheme: the first byte names the type and the last is the additive check
 * tested by isValidPacket, after which the parse method for that type extracts its values. The
 * parsers throw when handed a packet of another type.
 */
package app.ecg.protocol;

public class EcgCommands {

    /**
     * The only packet treated as a successful binding reply.
     */
    public final static Byte[] BIND_CONFIRM_PACKET = new Byte[]{0x1b, (byte) 0x80, (byte) 0x80, (byte) 0x9b};
    public final static byte[] CMD_END_MEASURE = new byte[]{0x02, 0x31, 0x33, 0x36, 0x34, 0x03};
    public final static byte[] CMD_BATTERY = new byte[]{0x02, 0x30, 0x37, 0x36, 0x37, 0x03};
    /**
     * Bytes that may begin an incoming packet; any other byte outside a packet is discarded while
     * reassembling.
     */
    public final static byte[] VALID_HEADERS = {1, 2, 3, 5, 6, 7, 8, 10, 11, 13, 14, 19, 20, 21, 23, 27, 28, 31, 38, 53, 55, 56};

    private final static byte[] PREFIX_BIND = {0x32, 0x37};
    private final static byte[] PREFIX_REMOVE_BIND = {0x32, 0x38};
    private final static byte[] PREFIX_INFO = {0x31, 0x34};
    private final static byte[] PREFIX_REALTIME = {0x36, 0x30};
    private final static byte[] PREFIX_START_MEASURE = {0x30, 0x38};

    public static boolean containsByte(byte[] values, byte value) {
        for (byte candidate : values) {
            if (candidate == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidPacket(Byte[] bytes) {

        if (bytes.length == 0) {
            return false;
        }

        int sum = 0;

        for (int i = 0; i < bytes.length - 1; i++) {
            sum += (bytes[i] & 0xFF);
        }

        // The low byte of the sum, with bit 7 forced on, must equal the last byte; for
        // BIND_CONFIRM_PACKET, 0x11B | 0x80 = 0x19B keeps 0x9B.
        sum = (sum | 0x80) & 0x00FF;

        return sum == (bytes[bytes.length - 1] & 0xFF);
    }

    public static byte[] batteryCommand() {
        return CMD_BATTERY;
    }

    public static byte[] buildInfoCommand(int sex, int height, int weight) throws Exception {
        byte[] cmd = new byte[13];
        writeHeader(cmd, PREFIX_INFO);
        // Layout: sex at 3, height digits at 4–6, weight digits at 7–9, checksum at 10–11 and 0x03
        // at 12; sex 1 writes '0', anything else '1'.
        cmd[3] = (byte) (sex == 1 ? '0' : '1');
        // Numbers are zero-padded ASCII, so 70 becomes "070".
        byte[] bytes_h = String.format("%03d", height).getBytes();
        for (int i = 0; i < bytes_h.length; i++) {
            cmd[i + 4] = bytes_h[i];
        }
        byte[] bytes_w = String.format("%03d", weight).getBytes();
        System.arraycopy(bytes_w, 0, cmd, 7, bytes_w.length);
        appendChecksum(cmd);
        return cmd;
    }

    public static byte[] buildStartMeasureCommand(long timestamp) throws Exception {
        byte[] cmd = new byte[16];
        writeHeader(cmd, PREFIX_START_MEASURE);
        byte[] timeStampBin = String.valueOf(timestamp).getBytes();
        // A 13-digit millisecond value fills indices 3 to 15; appendChecksum then overwrites 13 to
        // 15, leaving the first ten digits, which are whole seconds, at 3 to 12.
        for (int i = 0; i < timeStampBin.length; i++) {
            cmd[i + 3] = timeStampBin[i];
        }
        appendChecksum(cmd);
        return cmd;
    }

    public static byte[] buildBindCommand(String code) throws Exception {
        byte[] packet = new byte[12];
        writeHeader(packet, PREFIX_BIND);
        char[] chars = code.toCharArray();
        if (chars.length != 6) {
            throw new Exception("设置的绑定特征码错误");
        }
        for (int i = 0; i < chars.length; i++) {
            // The six code characters fill indices 3–8, ahead of the checksum at 9–10 and 0x03 at
            // 11.
            packet[i + 3] = (byte) chars[i];
        }
        appendChecksum(packet);
        return packet;
    }

    public static byte[] buildRealtimeCommand(boolean stream, int length) throws Exception {
        // Layout: flag at 3, the length byte at 4, fixed 0x80 at 5, checksum at 6–7 and 0x03 at 8.
        byte[] packet = new byte[9];
        writeHeader(packet, PREFIX_REALTIME);
        packet[3] = (byte) (stream ? '1' : '0');
        packet[4] = (byte) length;
        packet[5] = (byte) 0x80;
        appendChecksum(packet);
        return packet;
    }

    public static String parseBattery(Byte[] bytesReceive) throws Exception {
        if (bytesReceive[0] != 3) {
            throw new Exception("ecg bytes data invalid by heart rate receive");
        }

        for (int i = 0; i < bytesReceive.length; i++) {
            System.out.format("0x%X ", bytesReceive[i]);
        }

        // The bit third from the right in byte 1's binary form picks the mask for byte 4: set
        // gives 0xFF, clear gives 0x7F. Byte 1 must be at least 4, or the index goes negative and
        // this throws.
        String byte1Bits = Integer.toBinaryString(bytesReceive[1] & 0xFF);
        String pre = byte1Bits.charAt(byte1Bits.length() - 3) + "1111111";
        byte realValue = BinaryUtils.binaryStringToByte(pre);
        return String.valueOf(bytesReceive[4] & realValue);
    }

    public static byte[] endMeasureCommand() {
        return CMD_END_MEASURE;
    }

    public static byte[] buildRemoveBindCommand(String code) throws Exception {
        byte[] packet = new byte[12];
        writeHeader(packet, PREFIX_REMOVE_BIND);
        char[] chars = code.toCharArray();
        if (chars.length != 6) {
            throw new Exception("设置的绑定特征码错误");
        }
        for (int i = 0; i < chars.length; i++) {
            packet[i + 3] = (byte) chars[i];
        }
        appendChecksum(packet);
        return packet;
    }

    /**
     * Requires a two-byte prefix and at least six bytes, room for header, checksum and end marker.
     */
    private static void writeHeader(byte[] packet, byte[] prefix) throws Exception {
        if (prefix.length != 2) throw new Exception("Command length error");
        if (packet.length < 6) throw new Exception("all command and params length error");
        packet[0] = 0x02;
        System.arraycopy(prefix, 0, packet, 1, 2);
    }

    /**
     * Sums the signed bytes from index 1 up to the one before the checksum and renders the result
     * as two uppercase hex characters. For CMD_BATTERY, 0x30+0x37 = 0x67 gives 0x60/0x10 = 6 and
     * 7, i.e. "67".
     */
    private static byte[] computeChecksum(byte[] packet) {
        int sum = 0;
        for (int i = 1; i <= packet.length - 4; i++) {
            sum = sum + packet[i];
        }
        // Only the low eight bits of the sum count, so 0x167 also yields "67".
        int sumH = sum & 0xF0;
        int sumL = sum & 0x0F;
        sum = sumH / 0x10;
        byte[] arr = new byte[2];
        arr[0] = (byte) (String.format("%X", sum).charAt(0));
        arr[1] = (byte) (String.format("%X", sumL).charAt(0));
        return arr;
    }

    private static void appendChecksum(byte[] packet) {
        byte[] checksum = computeChecksum(packet);
        packet[packet.length - 3] = checksum[0];
        packet[packet.length - 2] = checksum[1];
        packet[packet.length - 1] = 0x03;
    }

    public static int[] parseWaveform(Byte[] bytes) throws Exception {

        if (bytes[0] != 10) {
            throw new Exception("ecg bytes data invalid");
        }

        int[] dataArray = new int[(bytes.length - 4) / 2];

        byte[] bin = new byte[bytes.length];
        for (int i = 0; i < bin.length; i++) {
            bin[i] = bytes[i].byteValue();
        }

        // Bytes 1 and 2 carry the high bits of the samples, one bit per sample byte
        StringBuilder byte1Bits = new StringBuilder(Integer.toBinaryString((bin[1] & 0xFF) + 0x100).substring(1));
        StringBuilder byte2Bits = new StringBuilder(Integer.toBinaryString((bin[2] & 0xFF) + 0x100).substring(1));

        // Sample i takes its high byte at 3+2i and its low byte at 4+2i; the last two bytes are
        // never samples, which gives (length-4)/2 values.
        for (int i = 0, j = 3; j < bin.length - 2; i++, j += 2) {
            byte low = bin[j + 1];
            byte high = bin[j];

            int lowS, highS;

            // A '1' bit keeps the byte's top bit and a '0' clears it. Samples 0 to 2 read byte 2's
            // bits from its low end, sample 3 straddles byte 2 and byte 1, and later samples
            // continue through byte 1.
            if (i > 3) {
                highS = byte1Bits.charAt(8 - (i - 3) * 2) == '1' ? (high & 0xFF) : (high & 0x7F);
                lowS = byte1Bits.charAt(8 - (i - 3) * 2 - 1) == '1' ? (low & 0xFF) : (low & 0x7F);
            } else if (i == 3) {
                highS = byte2Bits.charAt(1) == '1' ? (high & 0xFF) : (high & 0x7F);
                lowS = byte1Bits.charAt(7) == '1' ? (low & 0xFF) : (low & 0x7F);
            } else {
                highS = byte2Bits.charAt(8 - i * 2 - 1) == '1' ? (high & 0xFF) : (high & 0x7F);
                lowS = byte2Bits.charAt(8 - i * 2 - 2) == '1' ? (low & 0xFF) : (low & 0x7F);
            }

            // Only 13 bits are kept: high 0x12 and low 0x34 with both flags clear give 0x1234 =
            // 4660.
            dataArray[i] = ((highS << 8) + lowS) & 0x1FFF;
        }

        return dataArray;
    }

    public static String parseHeartRate(Byte[] bytesReceive) throws Exception {

        if (bytesReceive[0] != 6) {
            throw new Exception("ecg bytes data invalid by heart rate receive");
        }

        // The bit strings are unpadded, so setting the first character to '0' clears the highest
        // set bit: 0x81 gives 1 and 0xC8 gives 72.
        StringBuilder byte2Bits = new StringBuilder(Integer.toBinaryString(bytesReceive[2] & 0xFF));
        StringBuilder byte3Bits = new StringBuilder(Integer.toBinaryString(bytesReceive[3] & 0xFF));

        byte2Bits.setCharAt(0, '0');
        byte3Bits.setCharAt(0, '0');

        // The two numbers are joined as decimal text and leading zeros are stripped: 1 and 72 give
        // "172", 0 and 72 give "72", and two zeros give an empty string.
        String ret = "" +
                Integer.valueOf(byte2Bits.toString(), 2) +
                Integer.valueOf(byte3Bits.toString(), 2);
        ret = ret.replaceFirst("0*", "");
        return ret;
    }

    public static boolean parseLeadStatus(Byte[] bytesReceive) throws Exception {

        if (bytesReceive[0] != 7) {
            throw new Exception("ecg bytes data invalid by lead status receive");
        }

        // Leads count as connected only when byte 2 is exactly 0x80.
        return (bytesReceive[2] & 0xFF) == 0x80;
    }
}
