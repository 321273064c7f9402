/*
 * Reports a successful write, or a failed one with its error code.
 */
package app.ble.callback;

// 写入回调接口
public interface WriteListener {
    void onWriteSuccess();
    void onWriteFailed(int errorCode);
}
