// Stand-in for the oximeter vendor's BLE SDK (not served by any registry): writes commands to the
// device's writable characteristic on a BleConnection.
package com.vendor.ble.service;

import app.device.core.DeviceConnection;

public class ConnectionWriter implements DeviceConnection {
    private final BleConnection connection;

    public ConnectionWriter(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void write(byte[] data) {
        connection.write(data);
    }

    @Override
    public void close() {
        connection.close();
    }
}
