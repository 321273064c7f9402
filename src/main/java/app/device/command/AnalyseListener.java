package app.device.command;

import app.device.core.DataItem;
import app.device.core.DeviceListener;

import java.util.List;

/**
 * Called on the analyse thread while it holds the receive lock, once per decoded frame.
 */
public interface AnalyseListener extends DeviceListener {
    void reportItems(List<DataItem> list);

    void reportMotion(int id, int channel, float value, boolean bitClear, int mode, float level, int state);

    void reportPosition(int pn, int speed, int ch, int cmd);
}
