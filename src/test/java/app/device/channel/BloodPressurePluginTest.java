/*
 * Drives the plugin's blood-pressure channel against BleDevice monitors that offer service 18f0.
 * Scanning lists only matching monitors, connBloodpressure links to a MAC address, method calls
 * become written commands and result notifications become events. Each test attaches a fresh
 * Engine and checks the events through Events.codes.
 */
package app.device.channel;

import static app.Events.codes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.BleDevice;
import app.FlutterHostExample;
import app.ecg.protocol.BloodPressureParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BloodPressurePluginTest {
    private static final String EVENTS = "bloodpressure.to.flutter";
    private FlutterHostExample.Engine engine;

    @Before
    public void attach() {
        engine = new FlutterHostExample.Engine().attach(FlutterHostExample.playPhone());
    }

    private BleDevice monitor(String name, String address) {
        return new BleDevice(name, address, "000018f0-0000-1000-8000-00805f9b34fb",
                "00002af0-0000-1000-8000-00805f9b34fb", "00002af1-0000-1000-8000-00805f9b34fb");
    }

    /**
     * The device is created before the call so its name and address exist when the app connects;
     * accept then completes the link.
     */
    private BleDevice connected() {
        BleDevice monitor = monitor("BPM-188", "AA:BB:CC:DD:EE:11");
        engine.call("bloodpressure_200", "connBloodpressure", Map.of("mac", "AA:BB:CC:DD:EE:11"));
        monitor.accept();
        return monitor;
    }

    /**
     * A 17-byte result frame whose last byte is the XOR of bytes 1 to 15.
     */
    private static byte[] frame(int status, int systolic, int diastolic, int pulse, int error) {
        // Byte 0 lies outside the checksum and unset bytes stay 0; frame(0, 120, 80, 70, 0) gets
        // 120 ^ 80 ^ 70 = 0x6E in byte 16.
        byte[] frame = new byte[17];
        frame[0] = 0x02;
        frame[4] = (byte) status;
        frame[6] = (byte) systolic;
        frame[8] = (byte) diastolic;
        frame[12] = (byte) pulse;
        frame[13] = (byte) error;
        for (int i = 1; i < 16; i++) {
            frame[16] ^= frame[i];
        }
        return frame;
    }

    @Test
    public void scanListsOnlyBloodPressureMonitors() {
        engine.call("bloodpressure_200", "scanBloodpressure", null);
        // Only this monitor is expected in the result; the other name and the unnamed device are
        // left out.
        monitor("BPM-188", "AA:BB:CC:DD:EE:11").advertise();
        monitor("ECG-PATCH", "AA:BB:CC:DD:EE:12").advertise();
        monitor(null, "AA:BB:CC:DD:EE:13").advertise();
        // 5 s lets the scan time out, which sends the one list event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(List.of("1:[\"AA:BB:CC:DD:EE:11\"]"), codes(engine, EVENTS));
    }

    @Test
    public void connectionReportsSuccessAndLoss() {
        // The drop after the connect event comes back as one -2 event with its message.
        connected().drop();

        assertEquals(List.of("2:", "-2:连接失败或断开连接"), codes(engine, EVENTS));
    }

    @Test
    public void methodCallsWriteTheirCommandsInOrder() {
        BleDevice monitor = connected();
        // Four calls give five writes in the expected order, so at least one call writes two
        // commands; getHistory writes none.
        engine.call("bloodpressure_200", "startMeasureBloodpressure", null);
        engine.call("bloodpressure_200", "stopMeasureBloodpressure", null);
        engine.call("bloodpressure_200", "openBloodPressureVoice", null);
        assertEquals("success null", engine.call("bloodpressure_200", "closeBloodPressureVoice", null));
        assertEquals("notImplemented", engine.call("bloodpressure_200", "getHistory", null));
        // Lets the queued writes be answered and sent one after another.
        BleDevice.idle();

        assertArrayEquals(new byte[][]{BloodPressureParser.CMD_START, BloodPressureParser.CMD_STOP,
                BloodPressureParser.CMD_RESET, BloodPressureParser.CMD_PAUSE, BloodPressureParser.CMD_RESET},
                monitor.written.toArray(new byte[0][]));
    }

    @Test
    public void resultFramesBecomeEvents() {
        BleDevice monitor = connected();
        monitor.send(frame(0, 120, 80, 70, 0));
        monitor.send(frame(0x80, 118, 76, 64, 0));
        monitor.send(frame(0x20, 0, 0, 0, 3));
        byte[] badChecksum = frame(0, 120, 80, 70, 0);
        // Raising the checksum byte breaks the XOR, so this frame gives no event.
        badChecksum[16]++;
        monitor.send(badChecksum);
        // One byte short of a full frame, so it gives no event either.
        monitor.send(Arrays.copyOf(frame(0, 120, 80, 70, 0), 16));

        assertEquals(List.of("2:", "201:120/80/70", "201:118/76/64", "202:"), codes(engine, EVENTS));
        // The fourth event is the one for error byte 3, reported under the label ERR4.
        assertEquals("ERR4：袖带过松或漏气", app.Events.on(engine, EVENTS).get(3).optString("message"));
    }
}
