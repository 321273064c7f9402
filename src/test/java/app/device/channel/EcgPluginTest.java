package app.device.channel;

import static app.Events.codes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.BleDevice;
import app.FlutterHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EcgPluginTest {
    private static final String EVENTS = "ecg.to.flutter";
    private FlutterHostExample.Engine engine;

    @Before
    public void attach() {
        engine = new FlutterHostExample.Engine().attach(FlutterHostExample.playPhone());
    }

    private BleDevice patch(String name, String address) {
        return new BleDevice(name, address, "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff1-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb");
    }

    private BleDevice connected() {
        BleDevice patch = patch("ECG-PATCH", "AA:BB:CC:DD:EE:01");
        engine.call("ecg_100", "connEcg", Map.of("mac", "AA:BB:CC:DD:EE:01"));
        patch.accept();
        return patch;
    }

    /**
     * A reply packet: the bytes, then their sum with bit 7 set.
     */
    private static byte[] packet(int... bytes) {
        byte[] packet = new byte[bytes.length + 1];
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
            sum += bytes[i];
        }
        packet[bytes.length] = (byte) (sum | 0x80);
        return packet;
    }

    @Test
    public void scanListsOnlyEcgPatches() {
        engine.call("ecg_100", "scanEcg", null);
        patch("ECG-PATCH", "AA:BB:CC:DD:EE:01").advertise();
        patch("BPM-188", "AA:BB:CC:DD:EE:02").advertise();
        patch("ECG-PATCH-2", "AA:BB:CC:DD:EE:03").advertise();
        patch(null, "AA:BB:CC:DD:EE:04").advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(List.of("1:[\"AA:BB:CC:DD:EE:01\"]"), codes(engine, EVENTS));
    }

    @Test
    public void connectionReportsSuccessFailureAndLoss() {
        BleDevice patch = connected();
        patch.drop();
        // A device without the fff0 service fails to connect.
        BleDevice other = new BleDevice("ECG-PATCH", "AA:BB:CC:DD:EE:05", "000018f0-0000-1000-8000-00805f9b34fb",
                "0000fff1-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb");
        engine.call("ecg_100", "connEcg", Map.of("mac", "AA:BB:CC:DD:EE:05"));
        other.accept();

        assertEquals(List.of("2:", "-2:连接失败或断开连接", "-2:连接失败或断开连接"), codes(engine, EVENTS));
    }

    @Test
    public void methodCallsWriteTheirCommands() {
        BleDevice patch = connected();
        engine.call("ecg_100", "requestBindings", Collections.emptyMap());
        engine.call("ecg_100", "requestBindings", Map.of("code", "AAAAAB"));
        assertEquals("error requestRemoveBindings 设置的绑定特征码错误",
                engine.call("ecg_100", "requestRemoveBindings", Map.of("code", "12345")));
        engine.call("ecg_100", "requestRemoveBindings", Map.of("code", "654321"));
        engine.call("ecg_100", "setInformation", Collections.emptyMap());
        engine.call("ecg_100", "setInformation", Map.of("sex", "female", "height", "160", "weight", "55"));
        engine.call("ecg_100", "startOrEndSendRealTimeDataType", Map.of("type", "2"));
        engine.call("ecg_100", "startMeasureEcg", null);
        engine.call("ecg_100", "endMeasureEcg", null);
        assertEquals("success null", engine.call("ecg_100", "getBattery", null));
        assertEquals("notImplemented", engine.call("ecg_100", "getTemperature", null));
        BleDevice.idle();

        List<String> sent = new ArrayList<>();
        for (byte[] command : patch.written) {
            sent.add(new String(command, StandardCharsets.ISO_8859_1));
        }
        assertEquals(Arrays.asList(
                "\u0002271234569E\u0003",
                "\u000227AAAAABF0\u0003",
                "\u0002286543219F\u0003",
                "\u0002140175070C9\u0003",
                "\u0002141160055C7\u0003",
                "\u0002601\u0002\u008019\u0003"),
                sent.subList(0, 6));
        assertEquals("\u000208", sent.get(6).substring(0, 3));
        assertEquals(16, sent.get(6).length());
        assertArrayEquals(new byte[]{0x02, 0x31, 0x33, 0x36, 0x34, 0x03}, patch.written.get(7));
        assertArrayEquals(new byte[]{0x02, 0x30, 0x37, 0x36, 0x37, 0x03}, patch.written.get(8));
    }

    @Test
    public void notifiedPacketsBecomeEvents() {
        BleDevice patch = connected();
        byte[] waveform = packet(10, 0x80, 0x80, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06);
        patch.send(waveform);
        patch.send(packet(6, 0x80, 0x87, 0x82));
        patch.send(packet(7, 0x80, 0x80));
        patch.send(packet(7, 0x80, 0x00));
        patch.send((byte) 0x1b, (byte) 0x80, (byte) 0x80, (byte) 0x9b);
        patch.send(packet(27, 0x81));
        patch.send(packet(3, 0x84, 0x80, 0x80, 0x55));
        patch.send(packet(1, 0x81));
        // One packet over two notifications, after a stray byte.
        patch.send((byte) 0x7f, waveform[0], waveform[1], waveform[2], waveform[3]);
        patch.send(Arrays.copyOfRange(waveform, 4, waveform.length));
        // A whole packet after a stray byte in one notification.
        patch.send((byte) 0x7f, (byte) 6, (byte) 0x80, (byte) 0x87, (byte) 0x82, (byte) 0x8f);

        assertEquals(Arrays.asList("101:258,772,1286", "104:72", "102:normal", "103:fail", "105:success",
                "106:fail", "111:85", "101:258,772,1286", "104:72"), codes(engine, EVENTS).subList(1, 10));
    }
}
