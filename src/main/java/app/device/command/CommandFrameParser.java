package app.device.command;

import app.device.core.FrameParser;

import java.util.List;

/**
 * Frame: AA 55 0F, a length byte counting the bytes after it (type, payload, trailing byte), then
 * those bytes.
 */
public class CommandFrameParser implements FrameParser {

    private static final byte[] LEAD = {(byte) 0xAA, 0x55, 0x0F};

    @Override
    public int countFrames(List<Byte> bytes) {
        int frames = 0;
        int start = 0;
        while (start + LEAD.length < bytes.size()) {
            for (int i = 0; i < LEAD.length; i++) {
                if (bytes.get(start + i) != LEAD[i]) {
                    return frames;
                }
            }
            int end = start + LEAD.length + 1 + (bytes.get(start + LEAD.length) & 0xFF);
            if (end > bytes.size()) {
                break;
            }
            frames++;
            start = end;
        }
        return frames;
    }
}
