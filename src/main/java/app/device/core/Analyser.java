package app.device.core;

/**
 * Decodes the frames waiting in ReceiveThread.receivedBytes.
 */
public interface Analyser {
    void parseFrames();
}
