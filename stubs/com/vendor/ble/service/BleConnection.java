// Stand-in for the oximeter vendor's BLE SDK (not served by any registry): one GATT link, holding
// the notified bytes for ConnectionReader and writing to the device's writable characteristic.
package com.vendor.ble.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.concurrent.LinkedBlockingQueue;

public class BleConnection {
    final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic writable;
    volatile boolean closed;
    private boolean writing;

    BleConnection(BluetoothGatt gatt, BluetoothGattCharacteristic writable) {
        this.gatt = gatt;
        this.writable = writable;
    }

    /**
     * Waits up to a second for the device to answer, since GATT takes one write at a time.
     */
    synchronized void write(byte[] data) {
        if (closed) {
            return;
        }
        writing = true;
        writable.setValue(data);
        if (gatt.writeCharacteristic(writable)) {
            long end = System.currentTimeMillis() + 1000;
            while (writing && !closed && System.currentTimeMillis() < end) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        writing = false;
    }

    synchronized void written() {
        writing = false;
        notifyAll();
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }
}
