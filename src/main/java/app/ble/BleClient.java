/*
 * Keeps one GATT link to a device and drives it in a fixed order: scan, connect to a MAC address,
 * discover the configured service, enable notifications on the notify characteristic through its
 * client-config descriptor, and only then report onConnectSuccess. Writes are queued and sent one
 * at a time, each after the previous one is answered in onCharacteristicWrite. Notifications are
 * copied and handed to every DataListener in the registry. GATT callbacks are reposted to the main
 * looper and dropped unless their link is still the current gatt, so once disconnect or fail
 * clears the link, late callbacks from it change nothing.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ble.callback.ConnectionListener;
import app.ble.callback.DataListener;
import app.ble.callback.LeScanForwarder;
import app.ble.callback.ScanListener;
import app.ble.callback.WriteListener;
import app.ble.registry.MapRegistry;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * One GATT link to a device that offers a service with a notify and a write characteristic. Every
 * listener call is delivered on the main looper.
 */
public class BleClient {

    // 通知开关描述符
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final UUID serviceUuid;
    private final UUID notifyUuid;
    private final UUID writeUuid;
    private final BluetoothAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MapRegistry registry = new MapRegistry();
    private final LeScanForwarder scanForwarder = new LeScanForwarder();
    /**
     * The pending timeout of a timed scan, kept so stopScan can cancel it; null while no timed
     * scan waits.
     */
    private Runnable scanTimeout;

    /**
     * The current link; every callback compares its own link with it, and disconnect sets it to
     * null.
     */
    private BluetoothGatt gatt;
    /**
     * Set during service discovery; writeNext fails every write while this or gatt is null.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private ConnectionListener connectionListener;
    /**
     * GATT takes one write at a time, so the next one goes out when the previous one is answered.
     */
    private final Queue<PendingWrite> writes = new LinkedList<>();
    /**
     * The write sent and not yet answered; only while it is null can writeNext send the next
     * queued one.
     */
    private PendingWrite current;

    public BleClient(Context context, String service, String notifyCharacteristic, String writeCharacteristic) {
        this.context = context;
        this.serviceUuid = UUID.fromString(service);
        this.notifyUuid = UUID.fromString(notifyCharacteristic);
        this.writeUuid = UUID.fromString(writeCharacteristic);
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Listeners are kept by key in the registry, and every notification goes to all of them.
     */
    public void registerDataCallback(String key, DataListener listener) {
        registry.addCallback(key, listener);
    }

    /**
     * Reports every sighting; with stopOnTimeout the scan stops after timeoutMs and onScanFinished
     * is called once.
     */
    public void startScan(long timeoutMs, boolean stopOnTimeout, ScanListener listener) {
        // Stops any earlier scan and its pending timeout first, so an old timeout can't stop this
        // scan or call the old listener's onScanFinished.
        stopScan();
        // LE scan results already arrive on the main looper.
        scanForwarder.setListener(listener);
        adapter.startLeScan(scanForwarder);
        if (stopOnTimeout) {
            // stopScan runs before onScanFinished and clears the forwarder's listener, so no
            // sighting reaches the listener after it is told the scan finished.
            scanTimeout = () -> {
                stopScan();
                listener.onScanFinished();
            };
            mainHandler.postDelayed(scanTimeout, timeoutMs);
        }
    }

    private void stopScan() {
        if (scanTimeout != null) {
            mainHandler.removeCallbacks(scanTimeout);
            scanTimeout = null;
        }
        adapter.stopLeScan(scanForwarder);
        scanForwarder.setListener(null);
    }

    public void connect(String mac, ConnectionListener listener) {
        // Kept for the whole link; fail and onDescriptorWrite report to it.
        connectionListener = listener;
        // A bad MAC address can make getRemoteDevice throw; a throw and a null link are both
        // turned into a posted onConnectFailed, so the failure never reaches the caller from
        // inside connect.
        try {
            gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, gattCallback);
        } catch (RuntimeException e) {
            gatt = null;
        }
        if (gatt == null) {
            mainHandler.post(listener::onConnectFailed);
        }
    }

    public void write(byte[] data, WriteListener listener) {
        // Queued first; writeNext sends it at once only when no earlier write is still waiting for
        // its answer.
        writes.offer(new PendingWrite(data, listener));
        writeNext();
    }

    private void writeNext() {
        // Each pass takes one queued write. If the link is ready and the stack accepts it, current
        // is set and the loop ends; if it is refused or no link exists, it fails with GATT_FAILURE
        // and the next one is tried. Example: three writes queued before connecting all fail in
        // one call, leaving the queue empty.
        while (current == null && !writes.isEmpty()) {
            PendingWrite next = writes.poll();
            if (gatt != null && writeCharacteristic != null) {
                current = next;
                // The characteristic carries the value to send, so it must be set before
                // writeCharacteristic.
                writeCharacteristic.setValue(next.data);
                if (gatt.writeCharacteristic(writeCharacteristic)) {
                    continue;
                }
                current = null;
            }
            mainHandler.post(() -> next.listener.onWriteFailed(BluetoothGatt.GATT_FAILURE));
        }
    }

    public void disconnect() {
        // Queued and outstanding writes are dropped here without their listeners being called.
        BluetoothGatt closing = gatt;
        // Cleared first, so the callbacks of the link being closed are ignored.
        gatt = null;
        writeCharacteristic = null;
        writes.clear();
        current = null;
        if (closing != null) {
            closing.disconnect();
            closing.close();
        }
    }

    /**
     * Acts only when the failed link is still the current one, so a link already replaced or
     * closed reports nothing; otherwise the link is torn down and onConnectFailed is called once.
     */
    private void fail(BluetoothGatt failed) {
        if (failed == gatt) {
            disconnect();
            if (connectionListener != null) {
                connectionListener.onConnectFailed();
            }
        }
    }

    /**
     * These callbacks arrive off the main thread; posting each step to the main looper keeps gatt,
     * writeCharacteristic, current and the queue touched from one thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
            mainHandler.post(() -> {
                if (link != gatt) {
                    return;
                }
                // Only a successful connect goes on to service discovery; any other change,
                // including the loss of a working link, ends in fail and onConnectFailed.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!link.discoverServices()) {
                        fail(link);
                    }
                } else {
                    fail(link);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt link, int status) {
            mainHandler.post(() -> {
                if (link != gatt) {
                    return;
                }
                // Each lookup is skipped when the one before it found nothing, so a missing
                // service, characteristic or descriptor ends in fail rather than a null
                // dereference.
                BluetoothGattService service = link.getService(serviceUuid);
                BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(notifyUuid);
                BluetoothGattDescriptor config = notify == null ? null : notify.getDescriptor(CLIENT_CONFIG);
                writeCharacteristic = service == null ? null : service.getCharacteristic(writeUuid);
                if (status != BluetoothGatt.GATT_SUCCESS || config == null || writeCharacteristic == null) {
                    fail(link);
                    return;
                }
                // Notifications are enabled locally and then on the device; the link counts as
                // connected only when onDescriptorWrite reports success.
                link.setCharacteristicNotification(notify, true);
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!link.writeDescriptor(config)) {
                    fail(link);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
            mainHandler.post(() -> {
                if (link != gatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connectionListener.onConnectSuccess();
                } else {
                    fail(link);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
            mainHandler.post(() -> {
                // A late answer arriving after disconnect has cleared current is ignored.
                if (link != gatt || current == null) {
                    return;
                }
                PendingWrite done = current;
                // Cleared before the listener runs, so writeNext can send the next queued write
                // and a write made by the listener goes out at once.
                current = null;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    done.listener.onWriteSuccess();
                } else {
                    done.listener.onWriteFailed(status);
                }
                writeNext();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt link, BluetoothGattCharacteristic characteristic) {
            if (!notifyUuid.equals(characteristic.getUuid())) {
                return;
            }
            // Copied on the callback thread because the characteristic's value may be replaced by
            // the next notification before the main looper runs.
            byte[] value = characteristic.getValue().clone();
            mainHandler.post(() -> {
                for (DataListener listener : registry.getCallbacks().values()) {
                    listener.onDataReceived(value);
                }
            });
        }
    };

    /**
     * Pairs the bytes to send with the listener told of their outcome.
     */
    private static class PendingWrite {
        final byte[] data;
        final WriteListener listener;

        PendingWrite(byte[] data, WriteListener listener) {
            this.data = data;
            this.listener = listener;
        }
    }
}
