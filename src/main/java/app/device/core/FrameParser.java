package app.device.core;

import java.util.List;

public interface FrameParser {
    /**
     * The number of complete frames at the head of the queue.
     */
    int countFrames(List<Byte> bytes);
}
