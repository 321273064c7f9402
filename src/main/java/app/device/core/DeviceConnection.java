package app.device.core;

/**
 * Where commands for the device go.
 */
public interface DeviceConnection {
    void write(byte[] data);

    void close();
}
