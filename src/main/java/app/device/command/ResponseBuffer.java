/*
 * Holds the decimal text of the extra payload from the last type 3 frame, shared statically across
 * threads.
 */
package app.device.command;

public class ResponseBuffer {
    public static String buffer = "";

    public static void clear() {
        buffer = "";
    }
}
