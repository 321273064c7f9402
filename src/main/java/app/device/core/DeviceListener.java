/*
 * Callback told when the link to a device has been lost.
 */
package app.device.core;

public interface DeviceListener {
    void reportConnectLost();
}
