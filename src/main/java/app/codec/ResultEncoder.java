package app.codec;

import app.ecg.protocol.ProtocolMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultEncoder {

    /**
     * JSON text in the order code, device, message, data. An Object[] data becomes a JSON array,
     * a String stays a string.
     */
    public static String encode(ProtocolMessage message) {
        try {
            return new JSONObject()
                    .put("code", message.code)
                    .put("device", message.device)
                    .put("message", message.message)
                    .put("data", JSONObject.wrap(message.data))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
