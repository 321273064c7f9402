/*
 * Owns the worker threads of one device session and the order in which they start and stop.
 * start() replaces any receiver, SendCmdThread and AnalyseThread with new ones, starts the
 * heartbeat, and sends the start and ping commands; stop() stops and drops the analyser, the
 * sender and the receiver. The other public methods act only while a SendCmdThread exists, that
 * is, between start() and stop(). HeartbeatThread and PollThread are inner classes that send one
 * command a fixed number of times and then clear their own manager field.
 */
package app.device.command;

import app.device.core.DeviceConnection;
import app.device.core.DevicePort;
import app.device.core.ReceiveThread;
import app.device.core.StoppableThread;

public class ThreadManager {
    private AnalyseThread analyseThread;
    private DeviceConnection connection;
    private AnalyseListener listener;
    private PollThread pollThread;
    private ReceiveThread receiver;
    private HeartbeatThread heartbeatThread;
    private DevicePort port;
    private SendCmdThread sendThread;

    /**
     * Sends the start command every 100 ms, ten times (about 1 s), then clears the manager's
     * reference if it still holds this thread.
     */
    private class HeartbeatThread extends StoppableThread {
        @Override
        public void run() {
            super.run();
            int heartbeatLoops = 0;
            // Each sleep comes before its send and an interrupt is swallowed, so the ten sends
            // still happen unless the loop sees stopped.
            while (!this.stopped) {
                try {
                    Thread.sleep(100);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                heartbeatLoops++;
                SendCmdThread.sendStart();
                if (heartbeatLoops >= 10) {
                    // The field is cleared only if it still refers to this thread, so a newer
                    // HeartbeatThread set by startHeartbeat is kept.
                    if (heartbeatThread == this) heartbeatThread = null;
                    return;
                }
            }
            if (heartbeatThread == this) heartbeatThread = null;
        }
    }

    /**
     * Sends the config command every 200 ms, ten times (about 2 s). An interrupt stops it instead
     * of being ignored, and it clears pollThread only if that field still refers to it.
     */
    private class PollThread extends StoppableThread {
        @Override
        public void run() {
            super.run();
            int i = 0;
            while (!this.stopped) {
                try {
                    Thread.sleep(200);
                    SendCmdThread.sendConfig();
                    i++;
                    if (i >= 10) {
                        if (pollThread == this) pollThread = null;
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    this.stopThread();
                }
            }
            if (pollThread == this) pollThread = null;
        }
    }

    public ThreadManager(DevicePort port, DeviceConnection connection, AnalyseListener listener) {
        this.port = port;
        this.listener = listener;
        this.connection = connection;
        // Clears any text left from an earlier session's type 3 frame.
        ResponseBuffer.clear();
    }

    public void start() {
        ResponseBuffer.clear();
        // Each old thread is stopped before its replacement is created. The new SendCmdThread
        // swaps the static connection, so the old thread's release() then skips closing it.
        if (receiver != null) {
            receiver.stopThread();
            receiver = null;
        }
        receiver = new ReceiveThread(this.port, this.listener);
        receiver.start();
        if (this.sendThread != null) {
            this.sendThread.stopThread();
            this.sendThread = null;
        }
        this.sendThread = new SendCmdThread(connection);
        this.sendThread.setName("sendcmd thread");
        this.sendThread.start();
        if (analyseThread != null) {
            analyseThread.stopThread();
            analyseThread = null;
        }
        analyseThread = new AnalyseThread(this.listener);
        analyseThread.setName("analyse thread");
        analyseThread.start();
        // These sends need sendThread to be set, so they come after it starts. The heartbeat sends
        // start ten times over about 1 s, and applyStartState(true) also sends it once right away.
        startHeartbeat(true);
        applyStartState(true);
        SendCmdThread.sendPing();
    }

    public void startHeartbeat(boolean connected) {
        if (this.sendThread != null) {
            if (heartbeatThread != null) {
                heartbeatThread.stopThread();
                heartbeatThread = null;
            }
            // With connected false no heartbeat runs, and the status command is sent once instead.
            if (connected) {
                heartbeatThread = new HeartbeatThread();
                heartbeatThread.start();
                return;
            }
            SendCmdThread.sendStatus();
        }
    }

    public void stop() {
        ResponseBuffer.clear();
        // Threads are stopped in the reverse of their start order: analyser, then sender, then
        // receiver.
        if (analyseThread != null) {
            analyseThread.stopThread();
            analyseThread = null;
        }
        if (this.sendThread != null) {
            this.sendThread.stopThread();
            this.sendThread = null;
        }
        if (receiver != null) {
            receiver.stopThread();
            receiver = null;
        }
        System.gc();
    }

    /**
     * true sends the start command and false the status command; neither is sent before start().
     */
    public void applyStartState(boolean isStart) {
        if (this.sendThread != null) {
            if (isStart) {
                SendCmdThread.sendStart();
            } else {
                SendCmdThread.sendStatus();
            }
        }
    }

    public void startPolling(boolean isStart) {
        if (this.sendThread != null) {
            if (pollThread != null) {
                pollThread.stopThread();
                pollThread = null;
            }
            // true replaces any running poll thread with a new one; false leaves polling stopped
            // and sends reset once.
            if (isStart) {
                pollThread = new PollThread();
                pollThread.start();
            } else {
                SendCmdThread.sendReset();
            }
        }
    }
}
