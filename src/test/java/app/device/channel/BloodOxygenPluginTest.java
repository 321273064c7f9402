/*
 * Drives the plugin's blood-oxygen channel against a BleDevice playing a PC-68B oximeter: scan and
 * connect, the startup commands, measurement frames, link loss, a search that finds nothing and
 * detaching. Each test attaches a fresh Engine. The meter's worker threads outlive a test and
 * share static state, so they are found by name afterwards, interrupted and joined.
 */
package app.device.channel;

import static app.Events.codes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.BleDevice;
import app.FlutterHostExample;

import com.vendor.ble.service.BleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BloodOxygenPluginTest {
    private static final String EVENTS = "bloodoxygen.to.flutter";
    private FlutterHostExample.Engine engine;

    @Before
    public void attach() {
        engine = new FlutterHostExample.Engine().attach(FlutterHostExample.playPhone());
    }

    /**
     * Ends the meter's threads, which share static state with the next test.
     */
    @After
    public void stopMeterThreads() throws InterruptedException {
        // The test holds no reference to these threads, so they are found by name; each join waits
        // at most 2 s.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Set.of("receive thread", "sendcmd thread", "analyse thread").contains(thread.getName())) {
                thread.interrupt();
                thread.join(2000);
            }
        }
    }

    private BleDevice oximeter() {
        return new BleDevice("PC-68B", "AA:BB:CC:DD:EE:21", "0000ffb0-0000-1000-8000-00805f9b34fb",
                "0000ffb2-0000-1000-8000-00805f9b34fb", "0000ffb1-0000-1000-8000-00805f9b34fb");
    }

    private BleDevice scanned() {
        engine.call("bloodoxygen_300", "scanBloodoxygen", null);
        // 500 ms covers the oximeter's wait before its search starts, so the advertisement lands
        // inside the search; accept then answers the link the app opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        BleDevice oximeter = oximeter();
        oximeter.advertise();
        oximeter.accept();
        return oximeter;
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each round so work
     * posted from the meter's threads runs, then asserts the condition.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            BleDevice.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Dallas/Maxim CRC-8 of all bytes but the last.
     */
    private static byte crc8(byte[] frame) {
        // Reflected polynomial 0x8C from a zero start, lowest bit first; a one-byte message 01
        // gives 5E.
        int crc = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return (byte) crc;
    }

    /**
     * Each written command must end in its CRC-8; it is shown as hex of bytes 4 and 5, byte 5
     * counting as 0 when the command has six bytes or fewer, so bytes 80 and 05 give "8005".
     */
    private static List<String> commands(BleDevice oximeter) {
        List<String> commands = new ArrayList<>();
        synchronized (oximeter.written) {
            for (byte[] command : oximeter.written) {
                assertEquals(crc8(command), command[command.length - 1]);
                commands.add(String.format("%02x%02x", command[4], command.length > 6 ? command[5] : 0));
            }
        }
        return commands;
    }

    @Test
    public void scanConnectsMeasuresAndReportsLoss() throws InterruptedException {
        BleDevice oximeter = scanned();
        assertEquals(List.of("2:"), codes(engine, EVENTS));

        // Waits until all four commands have been written, in any order and among any others.
        await(() -> commands(oximeter).containsAll(List.of("8005", "8300", "8401", "8501")));
        // SpO2 98, PR 72, probe on; then the probe comes off.
        oximeter.send((byte) 0xAA, (byte) 0x55, (byte) 0x0F, (byte) 8, (byte) 1, (byte) 98, (byte) 72, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        // Eight bytes follow the length byte in each frame, so CommandFrameParser counts each as
        // one whole frame; this one differs from the first in its first payload value and in byte
        // 9 being 2.
        oximeter.send((byte) 0xAA, (byte) 0x55, (byte) 0x0F, (byte) 8, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 2, (byte) 0, (byte) 0);
        // Five events before the drop: 2, 303, 301, 302 and 301; the drop then adds -1.
        await(() -> codes(engine, EVENTS).size() == 5);
        oximeter.drop();

        assertEquals(List.of("2:", "303:", "301:98/72", "302:", "301:0/0", "-1:"), codes(engine, EVENTS));
        // The static connection is cleared once the loss is handled.
        assertNull(BleManager.connection);
    }

    @Test
    public void scanWithNoOximeterNearTimesOut() {
        // The reply comes before the search starts; a method this channel doesn't know is answered
        // notImplemented.
        assertEquals("success null", engine.call("bloodoxygen_300", "scanBloodoxygen", null));
        assertEquals("notImplemented", engine.call("bloodoxygen_300", "scanEcg", null));
        // 5500 ms covers the 500 ms wait and the 5 s search with no device advertising, so the
        // timeout is the only event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));

        assertEquals(List.of("-2:搜索超时，未找到设备"), codes(engine, EVENTS));
    }

    @Test
    public void disposeClosesTheLink() {
        BleDevice oximeter = scanned();
        engine.plugin.onDetachedFromEngine(engine.binding);
        BleDevice.idle();
        List<String> before = codes(engine, EVENTS);
        // A timeout broadcast after detaching must add no event, which shows the plugin stopped
        // listening.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BleManager.ACTION_SEARCH_TIMEOUT));
        BleDevice.idle();

        assertEquals(before, codes(engine, EVENTS));
        assertTrue(shadowOf(oximeter.gatt).isClosed());
        assertNull(BleManager.connection);
        // Engine drops a handler when it is set to null, so an empty map means detaching cleared
        // every channel the plugin registered.
        assertTrue(engine.handlers.isEmpty());
    }
}
