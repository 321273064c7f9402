/*
 * Bridges a BLE blood pressure monitor to Flutter through a method channel for commands and an
 * event channel for results. Commands go to BleClient: a scan collects matching devices by address
 * and reports their addresses when it ends, connect first drops any current link, and the measure
 * and voice commands write fixed byte commands from BloodPressureParser. Incoming bytes reach
 * DataCallback, are length and checksum checked, parsed and emitted as an encoded reading event;
 * write outcomes are only logged.
 */
package app.device.channel;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;

import app.ble.BleClient;
import app.ble.callback.ConnectionListener;
import app.ble.callback.DataListener;
import app.ble.callback.ScanListener;
import app.ble.callback.WriteListener;
import app.codec.ResultEncoder;
import app.ecg.protocol.BloodPressureParser;
import app.ecg.protocol.MessageDispatcher;
import app.ecg.protocol.ProtocolMessage;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BloodPressurePlugin {

    private static final String TAG = "BloodPressurePlugin";

    private MethodChannel methodChannel;
    private EventChannel eventChannel;

    private MethodHandler methodHandler;
    private EventStreamHandler streamHandler;
    private EventChannel.EventSink eventSink;

    private BleClient bleClient;

    private ScanCallback scanCallback;
    private ConnectCallback connectCallback;
    private WriteCallback writeCallback;
    private DataCallback dataCallback;

    /**
     * Matching devices keyed by address, so repeated advertisements of one device leave a single
     * entry.
     */
    Map<String, BluetoothDevice> foundDevices = new HashMap<>();

    public BloodPressurePlugin(BinaryMessenger binaryMessenger, Context context) {
        methodChannel = new MethodChannel(binaryMessenger, "bloodpressure_200");
        eventChannel = new EventChannel(binaryMessenger, "bloodpressure.to.flutter");

        methodHandler = new MethodHandler();
        streamHandler = new EventStreamHandler();

        methodChannel.setMethodCallHandler(methodHandler);
        eventChannel.setStreamHandler(streamHandler);

        bleClient = new BleClient(context, "000018f0-0000-1000-8000-00805f9b34fb", "00002af0-0000-1000-8000-00805f9b34fb", "00002af1-0000-1000-8000-00805f9b34fb");

        scanCallback = new ScanCallback();

        connectCallback = new ConnectCallback();

        writeCallback = new WriteCallback();

        dataCallback = new DataCallback();
        // The data callback is registered once, keyed by TAG, before any scan or connect happens.
        bleClient.registerDataCallback(TAG, dataCallback);
    }

    private class MethodHandler implements MethodChannel.MethodCallHandler {
        @Override
        public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
            // Sent for every call, known or not; DataCollectionPlugin's handler answers 596 with a
            // GPS check.
            MessageDispatcher.getInstance().sendMessage(596);
            String method = methodCall.method;
            Map<String, Object> argumentsCall = methodCall.arguments();
            // Method names map to codes 0 to 5. An unknown name stays -1 and is answered as not
            // implemented.
            int resultCode = -1;
            switch (method) {
                case "scanBloodpressure":
                    resultCode = 0;
                    break;
                case "connBloodpressure":
                    resultCode = 1;
                    break;
                case "stopMeasureBloodpressure":
                    resultCode = 2;
                    break;
                case "startMeasureBloodpressure":
                    resultCode = 3;
                    break;
                case "closeBloodPressureVoice":
                    resultCode = 4;
                    break;
                case "openBloodPressureVoice":
                    resultCode = 5;
                    break;
            }
            switch (resultCode) {
                case 0:
                    // scan
                    foundDevices.clear();
                    // foundDevices is cleared just above so the list reported in onScanFinished
                    // holds only this scan's devices.
                    bleClient.startScan(5000, true, scanCallback);
                    break;
                case 1:
                    // conn
                    // 先断开已有连接
                    bleClient.disconnect();
                    // The address comes from the "mac" entry of the call's argument map; the
                    // outcome arrives later in ConnectCallback.
                    String mac = (String) argumentsCall.get("mac");
                    bleClient.connect(mac, connectCallback);
                    break;
                case 2:
                    // stop
                    bleClient.write(BloodPressureParser.CMD_STOP, writeCallback);
                    break;
                case 3:
                    // start
                    bleClient.write(BloodPressureParser.CMD_START, writeCallback);
                    break;
                case 4:
                    // close voice
                    bleClient.write(BloodPressureParser.CMD_PAUSE, writeCallback);
                    bleClient.write(BloodPressureParser.CMD_RESET, writeCallback);
                    break;
                case 5:
                    // open voice
                    bleClient.write(BloodPressureParser.CMD_RESET, writeCallback);
                    break;
                default:
                    result.notImplemented();
                    return;
            }
            // Success is answered as soon as the command is issued, before any scan, connect or
            // write outcome, which arrive later as events or log lines.
            result.success(null);
        }
    }

    private class EventStreamHandler implements EventChannel.StreamHandler {
        @Override
        public void onListen(Object o, EventChannel.EventSink eventSink) {
            BloodPressurePlugin.this.eventSink = eventSink;
        }

        @Override
        public void onCancel(Object o) {
            BloodPressurePlugin.this.eventSink = null;
        }
    }

    /**
     * Success emits event 2; failure emits -2, whose message covers both a failed connect and a
     * dropped link.
     */
    private class ConnectCallback implements ConnectionListener {
        @Override
        public void onConnectSuccess() {
            if (eventSink != null) eventSink.success(ResultEncoder.encode(ProtocolMessage.build(2,"BPM-188","连接设备BPM-188成功","")));
            Log.i(TAG, "连接 onConnSuccess");
        }

        @Override
        public void onConnectFailed() {
            if (eventSink != null) eventSink.success(ResultEncoder.encode(ProtocolMessage.build(-2, "BPM-188", "失去设备BPM-188的连接", "连接失败或断开连接")));
            Log.i(TAG, "连接 onConnFailed");
        }
    }

    private class ScanCallback implements ScanListener {
        @Override
        public void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            Log.i(TAG, "扫描中" + bluetoothDevice.getName() + ":" + bluetoothDevice.getAddress());
            // Only devices whose advertised name equals the expected model string are kept;
            // unnamed devices are logged and skipped.
            if (bluetoothDevice.getName() != null && bluetoothDevice.getName().equals("BPM-188")) {
                foundDevices.put(bluetoothDevice.getAddress(), bluetoothDevice);
            }
        }

        @Override
        public void onScanFinished() {
            // Emits event 1 with the collected addresses, an empty array when nothing matched.
            Object[] devices = foundDevices.keySet().toArray();
            if (eventSink != null) eventSink.success(ResultEncoder.encode(ProtocolMessage.build(1, "BPM-188", "扫描BPM-188设备列表成功", devices)));
            Log.i(TAG, "扫描 done");
        }
    }

    private class WriteCallback implements WriteListener {
        @Override
        public void onWriteSuccess() {
            Log.i(TAG, "发送指令成功");
        }

        @Override
        public void onWriteFailed(int errorCode) {
            Log.i(TAG, "发送指令失败: " + errorCode);
        }
    }

    /**
     * Disconnects and detaches both channel handlers, so later Flutter calls on these channels no
     * longer reach this plugin.
     */
    public void dispose() {
        bleClient.disconnect();
        eventChannel.setStreamHandler(null);
        methodChannel.setMethodCallHandler(null);
    }

    private class DataCallback implements DataListener {
        @Override
        public void onDataReceived(byte[] data) {
            Log.i(TAG, "接收到数据:" + Arrays.toString(data));
            parseBloodPressure(data);
        }
    }

    /**
     * Only 17-byte frames that pass BloodPressureParser.verifyChecksum are parsed; others are
     * logged and dropped. A parsed frame becomes event 201 as systolic/diastolic/pulse, so 120, 80
     * and 72 give "120/80/72", and a missing key shows as "null" through String.valueOf. A parser
     * exception becomes event 202 carrying its message.
     */
    private void parseBloodPressure(byte[] data) {
        if (!(data.length == 17 & BloodPressureParser.verifyChecksum(data))) {
            Log.e(TAG, "血压解析数据失败" + Arrays.toString(data));
            return;
        }
        try {
            Map<String, Integer> results = BloodPressureParser.parseBloodPressure(data);
            String nSis = String.valueOf(results.get("Systolic"));
            String nDia = String.valueOf(results.get("Diastolic"));
            String nPR = String.valueOf(results.get("PulseRate"));
            if (eventSink != null) eventSink.success(ResultEncoder.encode(ProtocolMessage.build(201, "BPM-188", "bloodpressure", nSis + "/" + nDia + "/" + nPR)));
        } catch (Exception e) {
            if (eventSink != null) eventSink.success(ResultEncoder.encode(ProtocolMessage.build(202, "BPM-188", e.getMessage(), "")));
        }
    }
}
