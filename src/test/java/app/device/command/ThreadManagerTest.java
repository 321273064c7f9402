/*
 * Starts a ThreadManager twice over a port returning empty reads and a connection that logs each
 * close. It checks that ending the first start's send thread closes nothing, and that after stop,
 * once every worker has exited, the connection has been closed exactly once. The listener is null
 * because only closing is checked.
 */
package app.device.command;

import static org.junit.Assert.assertEquals;

import app.device.core.DeviceConnection;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The oximeter's worker threads, over a connection that records its closing.
 */
public class ThreadManagerTest {

    /**
     * Searches every live thread in the JVM by name, so threads with that name left by any earlier
     * start are included too.
     */
    private static Set<Thread> threads(String name) {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void onlyTheNewestSendThreadClosesTheConnection() throws InterruptedException {
        List<String> closed = Collections.synchronizedList(new ArrayList<>());
        DeviceConnection connection = new DeviceConnection() {
            @Override
            public void write(byte[] data) {
            }

            @Override
            public void close() {
                closed.add("closed");
            }
        };
        ThreadManager manager = new ThreadManager(() -> new byte[0], connection, null);
        manager.start();
        Set<Thread> first = threads("sendcmd thread");
        manager.start();
        Set<Thread> second = threads("sendcmd thread");
        // What remains are the send threads created by the second start.
        second.removeAll(first);
        // The first send thread wakes from its sleep after the second has started.
        for (Thread thread : first) {
            thread.interrupt();
            thread.join();
        }
        assertEquals(List.of(), closed);

        manager.stop();
        for (Thread thread : second) {
            thread.interrupt();
            thread.join();
        }
        // Joining every receive and analyse thread makes sure all have exited before the closes
        // are counted.
        for (Thread thread : threads("receive thread")) {
            thread.join();
        }
        for (Thread thread : threads("analyse thread")) {
            thread.join();
        }
        assertEquals(List.of("closed"), closed);
    }
}
