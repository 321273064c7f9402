/*
 * Receives each device seen during a scan, then a call when the scan ends.
 */
package app.ble.callback;

import android.bluetooth.BluetoothDevice;

public interface ScanListener {
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
    void onScanFinished();
}
