package app.ecg.protocol;

/**
 * One event for Flutter: a code, the device it concerns, a message and its data. ResultEncoder
 * turns it into the text the event channel carries.
 */
public class ProtocolMessage {

    public final int code;
    public final String device;
    public final String message;
    public final Object data;

    private ProtocolMessage(int code, String device, String message, Object data) {
        this.code = code;
        this.device = device;
        this.message = message;
        this.data = data;
    }

    public static ProtocolMessage build(int code, String device, String message, Object data) {
        return new ProtocolMessage(code, device, message, data);
    }
}
