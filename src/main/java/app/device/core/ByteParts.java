/*
 * Splits a byte into nibbles: 0xA7 gives high 10, low 7.
 */
package app.device.core;

public class ByteParts {

    // 高四位
    public static int high(byte b) {
        return (b >> 4) & 0x0F;
    }

    // 低四位
    public static int low(byte b) {
        return b & 0x0F;
    }
}
