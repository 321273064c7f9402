/*
 * Holds data listeners in a map keyed by a string; adding under an existing key replaces the
 * earlier listener, and getCallbacks returns the live map itself.
 */
package app.ble.registry;

import app.ble.callback.DataListener;

import java.util.HashMap;

public class MapRegistry implements Registry<DataListener> {
    // 按键保存的数据回调
    HashMap<String, DataListener> callbacks = new HashMap<>();

    public HashMap<String, DataListener> getCallbacks() {
        return callbacks;
    }

    public void addCallback(String typeKey, DataListener listener) {
        callbacks.put(typeKey, listener);
    }

}
