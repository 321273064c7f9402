/*
 * Filters Engine.events, whose entries are "channel json", down to one channel and decodes the
 * JSON.
 */
package app;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Events {
    /**
     * The events that reached the channel, decoded, in order.
     */
    public static List<JSONObject> on(FlutterHostExample.Engine engine, String channel) {
        List<JSONObject> events = new ArrayList<>();
        try {
            for (String event : engine.events) {
                // The trailing space keeps a channel name from matching a longer name that starts
                // with it.
                if (event.startsWith(channel + " ")) {
                    events.add(new JSONObject(event.substring(channel.length() + 1)));
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return events;
    }

    /**
     * "code:data" of each event on the channel.
     */
    public static List<String> codes(FlutterHostExample.Engine engine, String channel) {
        List<String> codes = new ArrayList<>();
        for (JSONObject event : on(engine, channel)) {
            // A missing code gives 0 and missing data prints "null"; an empty data string prints
            // nothing, so a code 2 event with data "" gives "2:".
            codes.add(event.optInt("code") + ":" + event.opt("data"));
        }
        return codes;
    }
}
