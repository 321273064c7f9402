/*
 * Declares the callbacks that receive decoded device frames: lists of readings, SpO2 values with
 * status and power, and device identity.
 */
package app.device.command;

import app.device.core.DataItem;
import app.device.core.DeviceListener;

import java.util.List;

public interface AnalyseListener extends DeviceListener {
    void reportItems(List<DataItem> list);

    void reportSpO2(int spo2, int pulseRate, float pi, boolean status, int mode, float power, int powerLevel);

    void reportDeviceInfo(int firmId, int probeType, int identifyValue, int hardware);
}
