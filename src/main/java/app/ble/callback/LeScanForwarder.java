/*
 * Adapts the platform's legacy LE scan callback to a ScanListener, passing each device, signal
 * strength and scan record through unchanged; results are dropped while no listener is set.
 */
package app.ble.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class LeScanForwarder implements BluetoothAdapter.LeScanCallback {

    private ScanListener listener;

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (listener != null) {
            listener.onDeviceFound(device, rssi, scanRecord);
        }
    }
}
