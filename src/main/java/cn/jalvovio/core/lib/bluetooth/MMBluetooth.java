/*
 * Keeps one process-wide Bluetooth helper that scans for LE devices, holds at most one GATT link
 * and runs reads and writes on it one at a time. connect replaces any earlier link and installs a
 * fresh GattCallback, which compares itself with activeCallback so that events from a closed link
 * are ignored. BleConnector objects made by newBleConnector add Requests to the queue. nextRequest
 * starts one request at a time, and finishRequest, called from the read/write callbacks, completes
 * it and starts the next. Notifications go to listeners stored per characteristic UUID.
 * closeBluetoothGatt resets all shared state without telling the connect callback.
 */
package cn.jalvovio.core.lib.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import cn.jalvovio.core.lib.bluetooth.conn.BleCharactCallback;
import cn.jalvovio.core.lib.bluetooth.conn.BleConnector;
import cn.jalvovio.core.lib.bluetooth.exception.ConnectException;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;
import cn.jalvovio.core.lib.bluetooth.scan.PeriodScanCallback;

import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 蓝牙模块（进程内单例）：适配器状态、LE扫描、一个GATT连接和它的请求队列。
 * The adapter is looked up on every call, never cached. Android calls the GATT callback on a
 * binder thread; events are passed on synchronously on that thread.
 */
public class MMBluetooth {
    private static final String TAG = "MMBluetooth";
    /**
     * The order matters: isConnected tests >= STATE_CONNECTED, so both connected and
     * services-discovered count as connected.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_SERVICES_DISCOVERED = 3;

    private static MMBluetooth instance;
    private Context context;
    /**
     * The last callback passed to startLeScan, used when stopScan is given null.
     */
    private BluetoothAdapter.LeScanCallback currentScan;

    /**
     * Set by connect and by the STATE_CONNECTED event, and cleared by closeBluetoothGatt. Readers
     * copy it to a local first because another thread can change it.
     */
    private volatile BluetoothGatt bluetoothGatt;
    private volatile int connectionState = STATE_DISCONNECTED;
    private volatile MMBleGattCallback connectCallback;
    /**
     * Callback of the current connection; events from a closed or replaced gatt are dropped.
     */
    private volatile GattCallback activeCallback;

    /**
     * 通知/指示监听，按特征UUID，直到 closeBluetoothGatt
     */
    private final Map<UUID, BleCharactCallback> notifyCallbacks = new ConcurrentHashMap<UUID, BleCharactCallback>();
    /**
     * GATT请求队列：Android 同一时间只接受一个未完成的请求
     */
    private final LinkedList<BleConnector.Request> requests = new LinkedList<BleConnector.Request>();
    /**
     * The request that has started but not finished, guarded by the requests lock. While it is
     * non-null, nextRequest will not start another.
     */
    private BleConnector.Request currentRequest;

    /**
     * Created on the first call under the class lock. Every call stores the caller's application
     * context, so the adapter lookup never keeps an Activity.
     */
    public static synchronized MMBluetooth getInstance(Context context) {
        if (instance == null) {
            instance = new MMBluetooth();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Returns null when there is no BluetoothManager; callers treat that as Bluetooth unavailable.
     */
    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 蓝牙未开启时请求用户开启
     */
    public void enableBluetoothIfDisabled(Context context, int requestCode) {
        if (isEnabled()) {
            return;
        }
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // From an Activity, the user's answer comes back through onActivityResult with
        // requestCode. Any other context needs FLAG_ACTIVITY_NEW_TASK to start the activity, and
        // requestCode is then unused.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    //****************************扫描****************************

    /**
     * Starts the timeout even when the scan cannot start, so the caller still hears onScanTimeout.
     */
    public boolean startLeScan(PeriodScanCallback callback) {
        // currentScan is stored before the start is attempted, so stopScan(null) can still find
        // and cancel this callback when the adapter is missing or refuses the scan.
        currentScan = callback;
        callback.notifyScanStarted(this);
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.startLeScan(callback);
    }

    /**
     * null stops the scan started last. A PeriodScanCallback's pending timeout is cancelled.
     */
    public void stopScan(BluetoothAdapter.LeScanCallback callback) {
        if (callback == null) {
            callback = currentScan;
        }
        if (callback == null) {
            return;
        }
        // currentScan is cleared only when it is the callback being stopped, so stopping an older
        // scan keeps stopScan(null) pointing at the latest one.
        if (callback == currentScan) {
            currentScan = null;
        }
        if (callback instanceof PeriodScanCallback) {
            ((PeriodScanCallback) callback).removeTimeout();
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.stopLeScan(callback);
        }
    }

    //****************************连接****************************

    /**
     * Closes any earlier gatt first: one link at a time. Discovery is left to the callback.
     */
    public BluetoothGatt connect(BluetoothDevice device, boolean autoConnect, MMBleGattCallback callback) {
        // Must run before the new fields are set. It clears the callback, the queue and
        // activeCallback, so the old link's late disconnect event fails the identity check and is
        // not reported.
        closeBluetoothGatt();
        BleLog.d(TAG, "connect " + device.getAddress());
        connectCallback = callback;
        connectionState = STATE_CONNECTING;
        // A new instance for each connection is what lets GattCallback tell current events from
        // stale ones by identity.
        activeCallback = new GattCallback();
        bluetoothGatt = device.connectGatt(context, autoConnect, activeCallback, BluetoothDevice.TRANSPORT_LE);
        return bluetoothGatt;
    }

    public boolean isConnected() {
        // True for STATE_CONNECTED and STATE_SERVICES_DISCOVERED alike, because of the order of
        // the constants.
        return connectionState >= STATE_CONNECTED;
    }

    public boolean isConnected(BluetoothDevice device) {
        // The local copy keeps a concurrent close from nulling the field between the null check
        // and getDevice. Devices are compared by their address strings.
        BluetoothGatt gatt = bluetoothGatt;
        return isConnected() && gatt != null && gatt.getDevice().getAddress().equals(device.getAddress());
    }

    public boolean isServiceDiscovered() {
        return connectionState == STATE_SERVICES_DISCOVERED;
    }

    /**
     * 主动断开并关闭GATT，不回调；可重入（断开事件来自已关闭的连接，会被丢弃）
     */
    public void closeBluetoothGatt() {
        // Fields are reset before disconnect and close, so any event the old gatt still delivers
        // fails the activeCallback check. Pending requests are dropped without calling their
        // callbacks.
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        activeCallback = null;
        connectCallback = null;
        connectionState = STATE_DISCONNECTED;
        notifyCallbacks.clear();
        clearRequests();
        if (gatt != null) {
            BleLog.d(TAG, "closeBluetoothGatt " + gatt.getDevice().getAddress());
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Captures the gatt current at this moment. A connector made before connect or after close
     * holds null, and every operation on it reports onFailure.
     */
    public BleConnector newBleConnector() {
        return new BleConnector(this, bluetoothGatt);
    }

    //****************************GATT请求****************************

    public void putNotifyCallback(UUID charactUUID, BleCharactCallback callback) {
        // A later registration for the same UUID replaces the earlier listener.
        notifyCallbacks.put(charactUUID, callback);
    }

    /**
     * Appends the request, then tries to start it. If another request is running, this one waits
     * until finishRequest.
     */
    public void addRequest(BleConnector.Request request) {
        synchronized (requests) {
            requests.add(request);
        }
        nextRequest();
    }

    private void nextRequest() {
        BleConnector.Request request;
        synchronized (requests) {
            // Only one request may be in flight, and the lock keeps two threads from both starting
            // one.
            if (currentRequest != null || requests.isEmpty()) {
                return;
            }
            request = currentRequest = requests.poll();
        }
        // run is called outside the lock. With no gatt, or when run returns false because Android
        // refused the call, the request finishes at once with GATT_FAILURE, which reports
        // onFailure and moves on to the next request.
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null || !request.run(gatt)) {
            finishRequest(request.target, BluetoothGatt.GATT_FAILURE);
        }
    }

    /**
     * Called with the characteristic or descriptor of a read/write callback: completes the
     * current request and starts the next one.
     */
    private void finishRequest(Object target, int status) {
        BleConnector.Request request;
        synchronized (requests) {
            request = currentRequest;
            // Callbacks that don't belong to the running request are ignored, matched by the
            // identity of the characteristic or descriptor. For example, a read result that
            // arrives after clearRequests finds currentRequest null and is dropped.
            if (request == null || request.target != target) {
                return;
            }
            currentRequest = null;
        }
        // done runs outside the lock, so a user callback may enqueue new requests; those wait
        // until nextRequest below, or start at once because currentRequest is already null.
        request.done(status);
        nextRequest();
    }

    /**
     * Drops queued and running requests without calling done, so their callbacks never hear back.
     */
    private void clearRequests() {
        synchronized (requests) {
            requests.clear();
            currentRequest = null;
        }
    }

    /**
     * Translates the GATT events of one connection.
     */
    private class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Events from a replaced or closed connection stop here.
            if (this != activeCallback) {
                return;
            }
            BleLog.d(TAG, "onConnectionStateChange status " + status + " newState " + newState);
            MMBleGattCallback callback = connectCallback;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The gatt passed with the event becomes the current one.
                bluetoothGatt = gatt;
                connectionState = STATE_CONNECTED;
                if (callback != null) {
                    callback.onConnectSuccess(gatt, status);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A link drop clears the request queue but keeps the notify listeners and the
                // connect callback. The listener hears it as onConnectFailure carrying the status.
                connectionState = STATE_DISCONNECTED;
                clearRequests();
                if (callback != null) {
                    callback.onConnectFailure(new ConnectException(gatt, status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (this != activeCallback) {
                return;
            }
            // Only success advances the state. On failure the state stays STATE_CONNECTED, but the
            // listener is still told, with the status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectionState = STATE_SERVICES_DISCOVERED;
            }
            MMBleGattCallback callback = connectCallback;
            if (callback != null) {
                callback.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every change goes to the listener stored under the characteristic's UUID; when none
            // is stored, the change is dropped.
            BleCharactCallback callback = notifyCallbacks.get(characteristic.getUuid());
            if (callback != null) {
                callback.onSuccess(characteristic);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // All four read/write callbacks complete the queue head by object identity, and the
            // status decides between success and failure in Request.done.
            finishRequest(characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            finishRequest(characteristic, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            finishRequest(descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            finishRequest(descriptor, status);
        }
    }
}
