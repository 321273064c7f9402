// Stand-in for the oximeter vendor's BLE SDK (not served by any registry): reads the bytes the
// device notified on a BleConnection.
package com.vendor.ble.service;

import app.device.core.DevicePort;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ConnectionReader implements DevicePort {
    private final BleConnection connection;

    public ConnectionReader(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public byte[] read() throws IOException {
        if (connection.closed) {
            throw new IOException("link closed");
        }
        try {
            byte[] data = connection.received.poll(100, TimeUnit.MILLISECONDS);
            return data == null ? new byte[0] : data;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
