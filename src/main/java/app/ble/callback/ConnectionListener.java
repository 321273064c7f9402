/*
 * Callback pair through which a connection attempt reports either success or failure.
 */
package app.ble.callback;

// 连接回调
public interface ConnectionListener {
    void onConnectSuccess();
    void onConnectFailed();
}
