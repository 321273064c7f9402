/*
 * Callback that receives each incoming block of raw bytes from a connection.
 */
package app.ble.callback;

// 数据接收回调
public interface DataListener {
    void onDataReceived(byte[] data);
}
