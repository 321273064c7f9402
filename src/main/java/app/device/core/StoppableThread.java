package app.device.core;

/**
 * A worker thread that ends its loop once stopped is set; a paused one waits on its own monitor.
 */
public class StoppableThread extends Thread {
    protected volatile boolean stopped;
    protected volatile boolean paused;

    public void stopThread() {
        stopped = true;
    }
}
