/*
 * Runs a ReceiveThread and an AnalyseThread over a fake port fed from a queue, and records each
 * listener callback as a string. Each test queues raw reads (a split frame, several frames in one
 * read, or a sentinel that makes the port fail), waits for a number of reports, then compares
 * them. Both threads start before every test and are stopped and joined after it, so no worker
 * outlives its test.
 */
package app.device.command;

import static org.junit.Assert.assertEquals;

import app.device.core.DataItem;
import app.device.core.DevicePort;
import app.device.core.ReceiveThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The oximeter's frames, read by ReceiveThread and decoded by AnalyseThread.
 */
public class AnalyseThreadTest {
    /**
     * Matched by identity: the port throws only for this exact array, so the fresh empty arrays it
     * returns on a timeout are never taken for it.
     */
    private static final byte[] LOST = new byte[0];
    private final LinkedBlockingQueue<byte[]> reads = new LinkedBlockingQueue<>();
    /**
     * Synchronized because the worker threads add to it while the test thread counts and compares
     * it.
     */
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private ReceiveThread receiver;
    private AnalyseThread analyser;

    @Before
    public void start() {
        AnalyseListener listener = new AnalyseListener() {
            @Override
            public void reportItems(List<DataItem> list) {
                for (DataItem item : list) {
                    reports.add("item " + item.value + " " + item.flag);
                }
            }

            @Override
            public void reportSpO2(int spo2, int pulseRate, float pi, boolean status, int mode, float power, int powerLevel) {
                reports.add("spo2 " + spo2 + " " + pulseRate + " " + pi + " " + status + " " + mode + " " + power + " " + powerLevel);
            }

            // Records nothing, so a type-three frame adds no report.
            @Override
            public void reportDeviceInfo(int firmId, int probeType, int identifyValue, int hardware) {
            }

            @Override
            public void reportConnectLost() {
                reports.add("lost");
            }
        };
        DevicePort port = () -> {
            try {
                byte[] read = reads.poll(50, TimeUnit.MILLISECONDS);
                if (read == LOST) {
                    throw new IOException("lost");
                }
                return read == null ? new byte[0] : read;
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        };
        receiver = new ReceiveThread(port, listener);
        analyser = new AnalyseThread(listener);
        receiver.start();
        analyser.start();
    }

    @After
    public void stop() throws InterruptedException {
        receiver.stopThread();
        analyser.stopThread();
        receiver.join();
        analyser.join();
    }

    /**
     * Fixed bytes 0xAA, 0x55, 0x0F, then the body length, then the body; frame(2, 0x85, 0x05,
     * 0x7F, 0) gives AA 55 0F 05 02 85 05 7F 00.
     */
    private static byte[] frame(int... body) {
        byte[] frame = new byte[body.length + 4];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        frame[2] = 0x0F;
        frame[3] = (byte) body.length;
        for (int i = 0; i < body.length; i++) {
            frame[i + 4] = (byte) body[i];
        }
        return frame;
    }

    /**
     * Polls every 20 ms for at most 250 rounds, about five seconds, until count reports exist,
     * then waits 100 ms more so any extra report shows up before the assertion.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 250 && reports.size() < count; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    @Test
    public void framesAreDecodedWholeHoweverTheyArrive() throws InterruptedException {
        byte[] frame = frame(1, 98, 72, 0, 10, 0, 0, 0);
        // Header plus two body bytes only; this await runs its full five seconds, and no report
        // may come from the partial frame.
        reads.add(Arrays.copyOfRange(frame, 0, 6));
        await(1);
        assertEquals(List.of(), reports);
        reads.add(Arrays.copyOfRange(frame, 6, frame.length));
        await(1);
        byte[] two = new byte[frame.length * 2];
        System.arraycopy(frame, 0, two, 0, frame.length);
        System.arraycopy(frame, 0, two, frame.length, frame.length);
        reads.add(two);
        await(3);

        assertEquals(Collections.nCopies(3, "spo2 98 72 1.0 true 0 0.0 0"), reports);
    }

    @Test
    public void typeOneFieldsMapToTheReading() throws InterruptedException {
        // PR 0x0134 low byte first, PI 12.3, flag bit 1 set, mode 3, power 3.1, power level 2.
        reads.add(frame(1, 97, 0x34, 0x01, 123, 0xC2, 0x9F, 0));
        await(1);

        // 0x34 + 0x01 × 256 = 308 and 123 tenths = 12.3, the pulse rate and PI expected here.
        assertEquals(List.of("spo2 97 308 12.3 false 3 3.1 2"), reports);
    }

    @Test
    public void typeTwoItemsCarryTheHighBitAsFlag() throws InterruptedException {
        reads.add(frame(2, 0x85, 0x05, 0x7F, 0));
        // 0x85 gives value 5 with flag 1, while 0x05 and 0x7F, whose high bit is clear, give flag
        // 0.
        await(3);

        assertEquals(List.of("item 5 1", "item 5 0", "item 127 0"), reports);
    }

    @Test
    public void typeThreeTakesOnlyItsOwnPayload() throws InterruptedException {
        byte[] info = frame(3, 0x12, 0x34, 7, 9, 0);
        byte[] reading = frame(1, 98, 72, 0, 10, 0, 0, 0);
        byte[] both = Arrays.copyOf(info, info.length + reading.length);
        System.arraycopy(reading, 0, both, info.length, reading.length);
        // The info frame and a reading arrive in one read; the reading must still be reported, so
        // decoding the info frame may not consume the next frame's bytes.
        reads.add(both);
        await(1);

        assertEquals(List.of("spo2 98 72 1.0 true 0 0.0 0"), reports);
        assertEquals("79", ResponseBuffer.buffer);
    }

    @Test
    public void aFailingPortReportsTheLinkLost() throws InterruptedException {
        reads.add(LOST);
        await(1);

        assertEquals(List.of("lost"), reports);
    }
}
