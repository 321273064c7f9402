/*
 * Bridges an ECG patch reached over Bluetooth LE to Flutter. Calls on the "ecg_100" method channel
 * become scans, connects or command packets built by EcgCommands and written through BleClient.
 * Results flow back as encoded ProtocolMessage events on the "ecg.to.flutter" event channel.
 * Incoming notification bytes are queued by DataReceiver, reassembled into packets by drainQueue
 * and decoded by handlePacket according to their first byte. Scan and connection callbacks share
 * the devices map and the eventSink, which exists only between onListen and onCancel.
 */
package app.device.channel;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import app.codec.ResultEncoder;
import app.ble.BleClient;
import app.ble.callback.ConnectionListener;
import app.ble.callback.DataListener;
import app.ble.callback.ScanListener;
import app.ble.callback.WriteListener;
import app.ecg.protocol.BinaryUtils;
import app.ecg.protocol.EcgCommands;
import app.ecg.protocol.MessageDispatcher;
import app.ecg.protocol.ProtocolMessage;

public class EcgPlugin {

    private static final String TAG = "EcgPlugin";

    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    private EventChannel.EventSink eventSink;
    private BleClient bleClient;
    /**
     * Raw notification bytes in arrival order; DataReceiver appends to it inside a lock on the
     * queue, and drainQueue consumes it one byte at a time.
     */
    private Queue<Byte> rawQueue;
    private EcgMethodHandler methodHandler;
    private EcgStreamHandler streamHandler;
    private ConnectionCallback connectionCallback;
    private ScanCallback scanCallback;
    private DataReceiver dataReceiver;
    private CommandListener commandListener;

    /**
     * Patches found in the current scan, keyed by MAC address so repeated sightings of one device
     * collapse to one entry; cleared at each scanEcg and reported as the key array when the scan
     * finishes.
     */
    Map<String, BluetoothDevice> devices = new HashMap<>();
    /**
     * Bytes of the packet being assembled. It is either empty or begins with a byte from
     * EcgCommands.VALID_HEADERS, and it persists between notifications so a packet split across
     * chunks is joined.
     */
    private List<Byte> pendingBytes = new ArrayList<>();

    public EcgPlugin(BinaryMessenger messenger, Context context) {
        eventChannel = new EventChannel(messenger, "ecg.to.flutter");
        methodChannel = new MethodChannel(messenger, "ecg_100");
        methodHandler = new EcgMethodHandler();
        streamHandler = new EcgStreamHandler();
        methodChannel.setMethodCallHandler(methodHandler);
        eventChannel.setStreamHandler(streamHandler);

        scanCallback = new ScanCallback();
        connectionCallback = new ConnectionCallback();
        commandListener = new CommandListener();
        dataReceiver = new DataReceiver();
        rawQueue = new LinkedList<>();
        bleClient = new BleClient(context, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb",
                "0000fff2-0000-1000-8000-00805f9b34fb");
        // Incoming bytes reach DataReceiver through this registration under the TAG key.
        bleClient.registerDataCallback(TAG, dataReceiver);
    }

    private void sendBytes(byte[] bytes) {
        bleClient.write(bytes, commandListener);
    }

    /**
     * Emits one event per complete packet, choosing the ProtocolMessage code from the first byte:
     * 10 is waveform samples as code 101 with values joined by commas, 6 is heart rate as 104, 7
     * is lead state as 102 when connected or 103 otherwise, 27 is binding as 105 or 106, and 3 is
     * battery as 111. Other headers are only logged. Any exception from a parser or the sink is
     * printed and that packet produces no event.
     */
    private void handlePacket(Byte[] bytesReceive) {
        try {
            switch (bytesReceive[0]) {
                case 10:
                    int[] data = EcgCommands.parseWaveform(bytesReceive);
                    eventSink.success(ResultEncoder.encode(ProtocolMessage.build(101, "ECG-PATCH", "实时心电数据", BinaryUtils.joinValues(data, ","))));
                    break;
                case 6:
                    String heartRate = EcgCommands.parseHeartRate(bytesReceive);
                    eventSink.success(ResultEncoder.encode(ProtocolMessage.build(104, "ECG-PATCH", "实时心率数据", heartRate)));
                    break;
                case 7:
                    boolean leadConnected = EcgCommands.parseLeadStatus(bytesReceive);
                    eventSink.success(ResultEncoder.encode(ProtocolMessage.build(leadConnected ? 102 : 103, "ECG-PATCH", "实施导联状态", leadConnected ? "normal" : "fail")));
                    break;
                case 27:
                    // Binding counts as successful only when the whole packet equals the four-byte
                    // BIND_CONFIRM_PACKET; any other packet starting with 27 reports code 106.
                    boolean bindSuccess = Arrays.equals(bytesReceive, EcgCommands.BIND_CONFIRM_PACKET);
                    eventSink.success(ResultEncoder.encode(ProtocolMessage.build(bindSuccess ? 105 : 106, "ECG-PATCH", bindSuccess ? "绑定心电数据成功" : "绑定心电数据失败", bindSuccess ? "success" : "fail")));
                    break;
                case 3:
                    String battery = EcgCommands.parseBattery(bytesReceive);
                    eventSink.success(ResultEncoder.encode(ProtocolMessage.build(111, "ECG-PATCH", "心电电量", battery)));
                    break;
                default:
                    Log.i(TAG, "心电接收到未知数据: " + Arrays.toString(bytesReceive));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reassembles packets byte by byte: a packet starts at a known header byte
    // and is dispatched as soon as its trailing checksum matches.
    private void drainQueue() {

        while (!rawQueue.isEmpty()) {
            byte rawByte = rawQueue.poll();

            // Once a packet has started every byte is kept; before that only a header byte may
            // start one, so noise between packets is discarded.
            if (pendingBytes.size() != 0 || EcgCommands.containsByte(EcgCommands.VALID_HEADERS, rawByte)) {
                pendingBytes.add(rawByte);
            }

            // A stray byte is dropped and the bytes still queued are examined at once.
            if (pendingBytes.isEmpty()) {
                continue;
            }

            Byte[] bytesRec = pendingBytes.toArray(new Byte[pendingBytes.size()]);

            // The buffer is tested after every added byte, so a packet is dispatched at the first
            // length whose last byte matches its checksum. A lone header never passes, since an
            // empty sum gives 0x80 and every header is below 0x80.
            if (EcgCommands.containsByte(EcgCommands.VALID_HEADERS, bytesRec[0]) & EcgCommands.isValidPacket(bytesRec)) {
                handlePacket(bytesRec);
                pendingBytes.clear();
            }

            // Once 21 bytes have gathered without a matching checksum the buffer is discarded and
            // scanning restarts at the next header, so no packet longer than 21 bytes is
            // dispatched.
            if (pendingBytes.size() > 20) {
                Log.i(TAG, pendingBytes.size() + "个字节因为过长被扔掉");
                pendingBytes.clear();
            }
        }
    }

    /**
     * Disconnects the device and detaches both channel handlers so Flutter calls and listeners no
     * longer reach this object.
     */
    public void dispose() {
        bleClient.disconnect();
        eventChannel.setStreamHandler(null);
        methodChannel.setMethodCallHandler(null);
    }

    private class CommandListener implements WriteListener {
        @Override
        public void onWriteSuccess() {

        }

        @Override
        public void onWriteFailed(int error) {
            // Write failures are only logged; no event reaches Flutter.
            Log.i(TAG, "发送指令失败: " + error);
        }
    }

    private class DataReceiver implements DataListener {
        @Override
        public void onDataReceived(byte[] bytes) {
            // Only the enqueue runs under the lock; drainQueue is called after it is released.
            synchronized (rawQueue) {
                for (byte aByte : bytes) {
                    rawQueue.offer(aByte);
                }
            }
            // Draining after each chunk processes everything received so far, including bytes left
            // over from an earlier chunk.
            drainQueue();
        }
    }

    private class ScanCallback implements ScanListener {
        @Override
        public void onScanFinished() {
            // Reports the MAC addresses gathered during the scan as code 1; with no listener
            // attached the result is not sent.
            if (eventSink != null) eventSink.success(ResultEncoder.encode(ProtocolMessage.build(1, "ECG-PATCH", "扫描ECG-PATCH设备列表成功", devices.keySet().toArray())));
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only devices advertising exactly the name ECG-PATCH are kept; nameless devices are
            // skipped before the comparison.
            if (device.getName() != null) {
                if (device.getName().equals("ECG-PATCH")) {
                    devices.put(device.getAddress(), device);
                }
            }
        }
    }

    private class ConnectionCallback implements ConnectionListener {

        @Override
        public void onConnectFailed() {
            if (eventSink != null) eventSink.success(ResultEncoder.encode(ProtocolMessage.build(-2, "ECG-PATCH", "失去设备ECG-PATCH的连接", "连接失败或断开连接")));
        }

        @Override
        public void onConnectSuccess() {
            if (eventSink != null) eventSink.success(ResultEncoder.encode(ProtocolMessage.build(2, "ECG-PATCH", "连接设备ECG-PATCH成功", "")));
        }
    }

    private class EcgStreamHandler implements EventChannel.StreamHandler {
        @Override
        public void onListen(Object arguments, EventChannel.EventSink events) {
            // Events can be delivered only between onListen and onCancel; the scan and connection
            // callbacks skip sending while the sink is null.
            eventSink = events;
        }

        @Override
        public void onCancel(Object arguments) {
            eventSink = null;
        }
    }

    private class EcgMethodHandler implements MethodChannel.MethodCallHandler {

        @Override
        public void onMethodCall(MethodCall call, MethodChannel.Result result) {

            // Every incoming call first posts message 596 through the shared MessageDispatcher, so
            // its Handler must be set before Flutter calls this channel.
            MessageDispatcher.getInstance().sendMessage(596);

            String method = call.method;
            // Arguments are expected as a map of strings; each case below reads its own keys from
            // it.
            Map<String, String> arguments = (Map<String, String>) call.arguments;

            switch (method) {
                case "scanEcg":
                    // Clearing first makes the scan result contain only devices seen in this scan.
                    devices.clear();
                    bleClient.startScan(5000, true, scanCallback);
                    break;
                case "connEcg":
                    // Any current link is dropped before connecting to the address given as mac.
                    bleClient.disconnect();
                    bleClient.connect(arguments.get("mac"), connectionCallback);
                    break;
                case "requestBindings":
                    String code = arguments.get("code");
                    if (code == null) {
                        // buildBindCommand accepts only six-character codes. Any other length
                        // throws, nothing is sent and the call is answered with an error.
                        code = "123456";
                    }
                    try {
                        byte[] bindcmd = EcgCommands.buildBindCommand(code);
                        Log.i(TAG, Arrays.toString(bindcmd));
                        sendBytes(bindcmd);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.error(method, e.getMessage(), null);
                        return;
                    }
                    break;
                case "requestRemoveBindings":
                    String code2 = arguments.get("code");
                    // A missing code falls back to the same default as requestBindings; any other
                    // length makes the builder throw and the call returns an error.
                    if (code2 == null) {
                        code2 = "123456";
                    }
                    try {
                        sendBytes(EcgCommands.buildRemoveBindCommand(code2));
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.error(method, e.getMessage(), null);
                        return;
                    }
                    break;
                case "setInformation":
                    String sex = arguments.get("sex");
                    String height = arguments.get("height");
                    String weight = arguments.get("weight");
                    if (sex == null) {
                        sex = "male";
                    }
                    if (height == null) {
                        height = "175";
                    }
                    if (weight == null) {
                        weight = "70";
                    }
                    // Any sex other than "male" is sent as the non-male flag; buildInfoCommand
                    // writes '0' for male and '1' otherwise.
                    boolean male = sex.equals("male");
                    // These parses run outside the try, so a non-numeric height or weight is not
                    // caught by this handler.
                    int h = Integer.parseInt(height);
                    int w = Integer.parseInt(weight);
                    try {
                        sendBytes(EcgCommands.buildInfoCommand(male ? 1 : 0, h, w));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "startOrEndSendRealTimeDataType":

                    String type = arguments.get("type");
                    if (type == null) {
                        type = "0";
                    }
                    int typeNum = Integer.parseInt(type);
                    try {
                        // Streaming is always requested as on, and the parsed type is written as
                        // one raw byte, so values above 255 keep only their low eight bits.
                        sendBytes(EcgCommands.buildRealtimeCommand(true, typeNum));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "startMeasureEcg":
                    try {
                        // The current time in milliseconds is passed; buildStartMeasureCommand
                        // keeps its leading ten digits.
                        sendBytes(EcgCommands.buildStartMeasureCommand(Calendar.getInstance().getTimeInMillis()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "endMeasureEcg":
                    try {
                        sendBytes(EcgCommands.endMeasureCommand());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "getBattery":
                    try {
                        sendBytes(EcgCommands.batteryCommand());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    Log.i(TAG, "Ecg UNKNOWN METHOD" + method);
                    result.notImplemented();
                    return;
            }
            // Success means the command was handed to BleClient, not that the device accepted it;
            // replies arrive later as events.
            result.success(null);
        }
    }

}
