/*
 * Small helpers for the ECG protocol: turning a string of binary digits into a byte, and joining
 * parsed samples into text.
 */
package app.ecg.protocol;

public class BinaryUtils {

    public static byte binaryStringToByte(String byteStr) {

        int re, len;
        byte result;
        result = 0;
        re = 0;
        len = byteStr.length();
        // Digits are weighted from the right, so "101" gives 1 + 0 + 4 = 5; an eighth digit
        // contributes -128 after the byte cast.
        for (int i = len - 1; i >= 0; i--, re++) {
            result += (byte) (Byte.parseByte(byteStr.charAt(i) + "") * Math.pow(2, re));
        }
        return result;
    }

    public static String joinValues(int[] values, String separator) {
        // Needs at least one value; an empty array throws here.
        StringBuilder builder = new StringBuilder(String.valueOf(values[0]));
        for (int i = 1; i < values.length; i++) {
            builder.append(separator).append(values[i]);
        }
        return builder.toString();
    }

}
