// Stand-in for the oximeter vendor's BLE SDK (not served by any registry): scans for a PC-68B,
// connects to it, turns its notifications on and reports each step as a broadcast.
package com.vendor.ble.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class BleManager {
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_NOTIFICATION_SUCCESS = "com.example.bluetooth.le.notification.success";
    public static final String ACTION_FIND_DEVICE = "find_device";
    public static final String ACTION_SEARCH_TIMEOUT = "search_timeout";
    public static final String ACTION_START_SCAN = "start_scan";

    private static final String DEVICE_NAME = "PC-68B";
    private static final long SCAN_PERIOD = 5000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The link whose notifications are on; null until then and after it ends.
     */
    public static BleConnection connection;

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writable;

    public BleManager(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GATT_CONNECTED);
        filter.addAction(ACTION_GATT_DISCONNECTED);
        filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(ACTION_NOTIFICATION_SUCCESS);
        filter.addAction(ACTION_FIND_DEVICE);
        filter.addAction(ACTION_SEARCH_TIMEOUT);
        filter.addAction(ACTION_START_SCAN);
        return filter;
    }

    public void scan(boolean enable) {
        handler.removeCallbacks(searchTimeout);
        adapter.stopLeScan(scanCallback);
        if (enable) {
            broadcast(ACTION_START_SCAN);
            handler.postDelayed(searchTimeout, SCAN_PERIOD);
            adapter.startLeScan(scanCallback);
        }
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void close() {
        scan(false);
        BluetoothGatt closing = gatt;
        gatt = null;
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (closing != null) {
            closing.close();
        }
    }

    private final Runnable searchTimeout = () -> {
        scan(false);
        broadcast(ACTION_SEARCH_TIMEOUT);
    };

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (gatt == null && DEVICE_NAME.equals(device.getName())) {
                scan(false);
                broadcast(ACTION_FIND_DEVICE);
                gatt = device.connectGatt(context, false, gattCallback);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED);
                link.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && link == gatt) {
                gatt = null;
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                link.close();
                broadcast(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt link, int status) {
            broadcast(ACTION_GATT_SERVICES_DISCOVERED);
            BluetoothGattCharacteristic notifying = null;
            writable = null;
            for (BluetoothGattService service : link.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    if (notifying == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notifying = characteristic;
                    }
                    if (writable == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writable = characteristic;
                    }
                }
            }
            BluetoothGattDescriptor config = notifying == null ? null : notifying.getDescriptor(CLIENT_CONFIG);
            if (config == null || writable == null) {
                link.disconnect();
                return;
            }
            link.setCharacteristicNotification(notifying, true);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            link.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connection = new BleConnection(link, writable);
                broadcast(ACTION_NOTIFICATION_SUCCESS);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
            BleConnection current = connection;
            if (current != null) {
                current.written();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt link, BluetoothGattCharacteristic characteristic) {
            BleConnection current = connection;
            if (current != null) {
                current.received.offer(characteristic.getValue().clone());
            }
        }
    };

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
    }
}
