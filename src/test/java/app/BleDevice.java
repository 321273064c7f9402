/*
 * Plays a BLE peripheral over Robolectric's adapter and GATT shadows for the plugin tests. The
 * constructor registers a named remote device whose service holds the notify characteristic with
 * the client-config descriptor and a write characteristic that records a copy of each value set on
 * it. advertise, accept, send and drop each fire a shadow callback and then idle the main looper,
 * so the app's posted steps have run when they return. accept must come before send and drop,
 * which use the link it picks.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Plays a BLE device over Robolectric's Bluetooth shadows: one service with a notify
 * characteristic and a write characteristic that keeps every value written to it.
 */
public class BleDevice {
    /**
     * Other threads may add to it while a test reads it; iterate only while holding its lock.
     */
    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
    public final BluetoothDevice device;
    public final BluetoothGattService service;
    public final BluetoothGattCharacteristic notify;
    /**
     * Null until accept picks the app's link.
     */
    public BluetoothGatt gatt;

    public BleDevice(String name, String address, String service, String notify, String write) {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        this.service = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        this.notify = new BluetoothGattCharacteristic(UUID.fromString(notify), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // Same descriptor UUID that BleClient looks up, so the app can enable notifications on
        // this device.
        this.notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        this.service.addCharacteristic(this.notify);
        // BleClient sets the value on the characteristic before writeCharacteristic, so overriding
        // setValue catches every command; the copy keeps later changes to the caller's array out
        // of the record.
        this.service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(write), BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                written.add(value.clone());
                return super.setValue(value);
            }
        });
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advertises this device to every scan that is running.
     */
    public void advertise() {
        // Iterates a copy because a callback may stop its scan and so change the shadow's callback
        // list; RSSI -60 and an empty scan record stand for an ordinary sighting.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
        idle();
    }

    /**
     * Answers the link the app opened last: offers the service and allows its notifications.
     */
    public void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // A new connect makes a new link, so the last one is the app's current link.
        gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Reports the connection; the idle then lets the app's posted discovery and descriptor
        // write run through to onConnectSuccess.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
    }

    public void send(byte... value) {
        notify.setValue(value);
        // BleClient reads the value from the characteristic, not from the argument, so the
        // characteristic is set first.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, value);
        idle();
    }

    public void drop() {
        // A disconnect reaches the app as a non-connected state change, which BleClient turns into
        // fail and onConnectFailed.
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        idle();
    }
}
