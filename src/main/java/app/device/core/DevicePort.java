package app.device.core;

import java.io.IOException;

/**
 * Where the device's bytes come from. read waits briefly and gives what has arrived, possibly
 * nothing; it throws once the link is gone.
 */
public interface DevicePort {
    byte[] read() throws IOException;
}
