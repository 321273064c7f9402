/*
 * Reads the device port in a loop on its own thread and appends each byte to the static
 * receivedBytes list while holding the static lock, until stopThread is called or the port throws.
 * A throw is reported to the listener as a lost connection and ends the thread.
 */
package app.device.core;

import app.device.command.AnalyseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Appends what the port gives to the shared queue that AnalyseThread reads under the same lock.
 */
public class ReceiveThread extends StoppableThread {
    /**
     * Static, so all receive threads and their readers share one queue and one lock.
     */
    public static final Object lock = new Object();
    public static final List<Byte> receivedBytes = new ArrayList<>();

    private final DevicePort port;
    private final AnalyseListener listener;

    public ReceiveThread(DevicePort port, AnalyseListener listener) {
        this.port = port;
        this.listener = listener;
        setName("receive thread");
        // Emptied on construction, so bytes left from an earlier link are never parsed with the
        // new one's.
        synchronized (lock) {
            receivedBytes.clear();
        }
    }

    @Override
    public void run() {
        super.run();
        while (!this.stopped) {
            byte[] data;
            try {
                data = port.read();
            } catch (IOException e) {
                // 连接断开
                listener.reportConnectLost();
                return;
            }
            synchronized (lock) {
                for (byte b : data) {
                    receivedBytes.add(b);
                }
            }
        }
    }
}
