/*
 * Bridges a BLE pulse oximeter to Flutter: a method channel accepts the scan command, and an event
 * channel carries encoded status and reading events back. The scan call sets up the adapter and a
 * BleManager, then scans half a second later. Connection progress arrives as broadcasts in
 * gattReceiver, which starts a ThreadManager once notifications are enabled. Its readings come in
 * through MeasurementCallback, are posted to MessageHandler and turned into events there, so
 * events from readings are emitted on that handler's thread. eventSink is set only while Flutter
 * listens, and every emit checks it for null.
 */
package app.device.channel;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import app.codec.ResultEncoder;
import app.device.command.AnalyseListener;
import app.device.command.ThreadManager;
import app.device.core.DataItem;
import app.ecg.protocol.MessageDispatcher;
import app.ecg.protocol.ProtocolMessage;

import com.vendor.ble.service.BleConnection;
import com.vendor.ble.service.BleManager;
import com.vendor.ble.service.ConnectionReader;
import com.vendor.ble.service.ConnectionWriter;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

public class BloodOxygenPlugin {

    private static final String TAG = "BloodOxygenPlugin";

    private Context context;

    private MethodChannel methodChannel;
    private EventChannel eventChannel;

    private EventStreamHandler streamHandler;
    private MethodHandler methodHandler;
    private EventChannel.EventSink eventSink;

    private MessageHandler messageHandler;

    private BluetoothAdapter bluetoothAdapter;
    private BleManager bleService;
    /**
     * Built in startMeasuring after notifications are enabled, then stopped and cleared on
     * disconnect; null while no measurement session exists.
     */
    private ThreadManager oxygenMeter;
    // 是否连接探头
    private boolean probeConnected;

    /**
     * Channel names must match the ones the Flutter side opens. The receiver is registered right
     * away, so broadcasts are handled even before Flutter listens; events raised then are dropped
     * because eventSink is still null.
     */
    public BloodOxygenPlugin(BinaryMessenger binaryMessenger, Context context) {
        this.context = context;

        methodChannel = new MethodChannel(binaryMessenger, "bloodoxygen_300");
        eventChannel = new EventChannel(binaryMessenger, "bloodoxygen.to.flutter");

        streamHandler = new EventStreamHandler();
        methodHandler = new MethodHandler();

        methodChannel.setMethodCallHandler(methodHandler);
        eventChannel.setStreamHandler(streamHandler);

        messageHandler = new MessageHandler();

        // broadcast action connect or disconnect
        IntentFilter intentFilter = BleManager.createIntentFilter();
        // Registered with BleManager's filter, so GATT and scan actions reach gattReceiver from
        // construction until dispose.
        context.registerReceiver(gattReceiver, intentFilter);
    }

    // initialize
    private void initBluetooth() {
        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        // 检查设备是否支持ble功能
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "error bluetooth not supported");
            // On this path bleService keeps its earlier value, which is null on a first call, so
            // the delayed scan only logs an error.
            return;
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        // 通过BluetoothManager初始化BluetoothAdapter
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        // 检查设备是否支持BluetoothAdapter
        if (bluetoothAdapter == null) {
            Log.e(TAG, "error bluetooth not supported");
            return;
        }
        // 尝试强制打开蓝牙
        bluetoothAdapter.enable();
        // Each successful call builds a new BleManager and stores it in bleService in place of any
        // earlier one.
        bleService = new BleManager(context, bluetoothAdapter);
    }

    /**
     * Runs on the notification-success broadcast and does nothing while the static
     * BleManager.connection is null. Otherwise it wires a reader and a writer on that connection
     * to a ThreadManager that reports through MeasurementCallback, starts it, then turns on
     * polling.
     */
    private void startMeasuring() {
        BleConnection connection = BleManager.connection;
        if (connection != null) {
            oxygenMeter = new ThreadManager(new ConnectionReader(connection), new ConnectionWriter(BleManager.connection),new MeasurementCallback());
            oxygenMeter.start();
            oxygenMeter.startPolling(true);
        }
    }

    /**
     * Dispatches on the action string: connection sends event 2, disconnection event -1, and
     * search timeout event -2 with a timeout reason. The services-discovered, data and find/scan
     * actions take no action beyond logging.
     */
    public final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.i(TAG, "connected success");
                // Write connect event to Flutter.
                if (eventSink != null) eventSink.success(ResultEncoder.encode(ProtocolMessage.build(2, "PC-68B", "连接设备PC-68B成功", "")));
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // On loss the BleManager is disconnected, the meter stopped and set to null, so
                // the next notification-success broadcast builds a fresh one.
                if (bleService != null) {
                    bleService.disconnect();
                }
                Log.i(TAG, "disconnected");
                if (eventSink != null) eventSink.success(ResultEncoder.encode(ProtocolMessage.build(-1, "PC-68B", "失去设备PC-68B的连接", "")));
                if (oxygenMeter != null) {
                    oxygenMeter.stop();
                }
                oxygenMeter = null;
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // 已发现服务并等待数据
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // 接收到数据
            } else if ("com.example.bluetooth.le.ACTION_SPO2_DATA_AVAILABLE".equals(action)) {
                // 接收到血氧的数据
            } else if ("com.example.bluetooth.le.notification.success".equals(action)) {
                // 通知已成功启用
                startMeasuring();
            } else if ("find_device".equals(action)) {
                Log.i(TAG, "find device, start service");
            } else if ("search_timeout".equals(action)) {
                if (eventSink != null) eventSink.success(ResultEncoder.encode(ProtocolMessage.build(-2, "PC-68B", "连接设备PC-68B发生错误", "搜索超时，未找到设备")));
                Log.i(TAG, "search time out!");
            } else if ("start_scan".equals(action)) {
                Log.i(TAG, "discoverying");
            }
        }
    };

    /**
     * Message 596 goes to MessageDispatcher for every call, known or not; the handler
     * DataCollectionPlugin registers there answers it with a GPS check. Only scanBloodoxygen is
     * known, and any other name is answered not implemented.
     */
    private class MethodHandler implements MethodChannel.MethodCallHandler {
        @Override
        public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
            MessageDispatcher.getInstance().sendMessage(596);
            switch (methodCall.method) {
                case "scanBloodoxygen":
                    // 自动连接300
                    initBluetooth();
                    // new Handler() binds to the looper of the thread delivering the call. The
                    // scan runs 500 ms later and reads bleService only then, while success is
                    // returned to Flutter at once, before any scan result.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (bleService != null) {
                                bleService.scan(true);
                            } else {
                                Log.e(TAG, "bleService is null");
                            }
                        }
                    }, 500);
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        }
    }

    /**
     * Holds the sink only between listen and cancel; emitters check for null and drop events
     * outside that window.
     */
    private class EventStreamHandler implements EventChannel.StreamHandler {
        @Override
        public void onListen(Object o, EventChannel.EventSink eventSink) {
            BloodOxygenPlugin.this.eventSink = eventSink;
        }

        @Override
        public void onCancel(Object o) {
            BloodOxygenPlugin.this.eventSink = null;
        }
    }

    /**
     * Called from the ThreadManager built in startMeasuring. A reading is copied into a Bundle and
     * posted as message 1, a text note as message 5, so MessageHandler processes them on its own
     * looper instead of the calling thread.
     */
    private class MeasurementCallback implements AnalyseListener {
        @Override
        public void reportSpO2(int nSpO2, int nPR, float fPI, boolean nStatus, int nMode, float nPower, int powerLevel) {
            Message msg = messageHandler.obtainMessage(1);
            Bundle data = new Bundle();
            data.putInt("nSpO2", nSpO2);
            data.putInt("nPR", nPR);
            data.putFloat("fPI", fPI);
            data.putFloat("nPower", nPower);
            data.putBoolean("nStatus", nStatus);
            data.putInt("nMode", nMode);
            data.putInt("powerLevel", powerLevel);
            msg.setData(data);
            messageHandler.sendMessage(msg);
        }

        @Override
        public void reportDeviceInfo(int nFirmID, int nProbeType, int nIdentifyValue, int nHardware) {
            messageHandler.obtainMessage(5, "device info,获取到设备信息:" + nFirmID).sendToTarget();
        }

        @Override
        public void reportItems(List<DataItem> outlist) {

        }

        @Override
        public void reportConnectLost() {
            messageHandler.obtainMessage(5, "connect lost,连接丟失").sendToTarget();
        }
    }

    /**
     * Created in the constructor, so it runs on that thread's looper. Message 1 is a reading, 5 a
     * text to log, and 6, sent to itself when a reading shows the probe off, only logs; 3 and 4
     * are accepted and ignored.
     */
    @SuppressLint("HandlerLeak")
    class MessageHandler extends Handler {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 6: // 探头脱落
                    Log.i(TAG, "探头脱落");
                case 3:
                case 4:
                    break;
                case 1: // 接收数据
                    Bundle bundle = message.getData();
                    boolean status = bundle.getBoolean("nStatus");
                    // A false status queues message 6, after removing any pending message 770.
                    if (!status) {
                        messageHandler.removeMessages(770);
                        messageHandler.sendEmptyMessage(6);
                    }
                    int nSPO2 = bundle.getInt("nSpO2");
                    int nPR = bundle.getInt("nPR");
                    StringBuffer result = new StringBuffer();
                    result.append(nSPO2).append("/").append(nPR);

                    // probeConnected starts false and events go out only on change: statuses true,
                    // true, false give one 303 and then one 302, while a first reading with false
                    // gives neither.
                    if (status != probeConnected) {
                        probeConnected = status;
                        if (status){
                            if (eventSink != null) eventSink.success(ResultEncoder.encode(ProtocolMessage.build(303,"PC-68B","探头状态改变","")));
                        }else {
                            if (eventSink != null) eventSink.success(ResultEncoder.encode(ProtocolMessage.build(302,"PC-68B","探头状态改变","")));
                        }
                    }
                    // Every reading is sent as 301 with SpO2 and pulse rate joined by a slash, so
                    // 98 and 72 become "98/72", whatever the probe status.
                    if (eventSink != null) eventSink.success(ResultEncoder.encode(ProtocolMessage.build(301, "PC-68B", "oxygen/pulseRate", result.toString())));
                    break;
                case 5: // messageHandlerSendStr
                    Log.i(TAG, (String) message.obj);
                    break;
            }
        }
    }

    /**
     * Must run once per instance, since unregisterReceiver throws IllegalArgumentException for a
     * receiver that is no longer registered.
     */
    public void dispose() {
        if (bleService !=null){
            bleService.disconnect();
            bleService.close();
        }
        context.unregisterReceiver(gattReceiver);
        eventChannel.setStreamHandler(null);
        methodChannel.setMethodCallHandler(null);
    }
}
