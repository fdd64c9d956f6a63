/*
 * Drives one Android Bluetooth LE session from a process-wide singleton, and init must run first
 * because every other method uses the stored Context and adapter. scanDevice runs an LE scan that
 * a main-looper timeout ends. connectDevice opens a GATT link whose events arrive in a
 * GattCallback made for that connection alone. indicateDevice and writeDevice park a one-shot
 * callback per characteristic UUID. closeBluetoothGatt clears those maps and gattCallback, which
 * makes every later event of the closed connection ignore itself.
 */
package com.melritix.a18369.aigodemo.bleutil;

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

import com.clj.fastble.bluetooth.BleGattCallback;
import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.ContainNameScanCallback;
import com.google.protobuf.ByteString;
import com.melritix.a18369.aigodemo.message.ManageMessage;
import com.melritix.a18369.aigodemo.message.Message;
import com.melritix.a18369.aigodemo.proto.ProtoBuffer;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BLE access for KongtangzhushouSDK: one LE scan, one GATT connection, and one pending callback
 * per characteristic for the next indication and for the next write.
 *
 * sendData(String) sends a command the way handleData already sends "CCJSOK$": a
 * SendDataResponse (BaseResponse errCode 0, data = the UTF-8 command) in a frame with cmd id
 * 20002 and seq 0, i.e. fe 01 | length | 4e 22 | 00 00 | body. writeDevice writes a frame in one
 * characteristic write.
 */
public class BleManager {
    /**
     * Standard Client Characteristic Configuration descriptor, written to turn indications on at
     * the peer.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager bleManager;

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * volatile because GATT callbacks run on a binder thread while callers read and replace these
     * from their own threads.
     */
    private volatile BluetoothGatt bluetoothGatt;
    private volatile GattCallback gattCallback;
    private ContainNameScanCallback scanCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Concurrent maps because the GATT thread removes entries while callers add them. A second
     * call for the same UUID replaces the first callback, which then never fires.
     */
    private final Map<UUID, BleCharacterCallback> indicateCallbacks = new ConcurrentHashMap<>();
    private final Map<UUID, BleCharacterCallback> writeCallbacks = new ConcurrentHashMap<>();

    /** Ends the scan after its timeout and reports what it found. */
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            // Captured before stopScanDevice clears scanCallback, so the found devices can still
            // be reported.
            ContainNameScanCallback callback = scanCallback;
            stopScanDevice();
            if (callback != null) {
                callback.onDeviceFound(callback.getFoundDevices());
            }
        }
    };

    public static synchronized BleManager getBleManager() {
        if (bleManager == null) {
            bleManager = new BleManager();
        }
        return bleManager;
    }

    public void init(Context context) {
        this.context = context;
        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean scanDevice(ContainNameScanCallback callback) {
        // Stops any earlier scan and its pending timeout, so only one scan and one timeout exist
        // at a time.
        stopScanDevice();
        scanCallback = callback;
        handler.postDelayed(scanTimeout, callback.getTimeoutMillis());
        return bluetoothAdapter.startLeScan(callback);
    }

    public void stopScanDevice() {
        handler.removeCallbacks(scanTimeout);
        if (scanCallback != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
            scanCallback = null;
        }
    }

    /**
     * Connects to mac. onConnectSuccess when linked (the caller discovers services), then
     * onServicesDiscovered; onConnectFailure if not linked within timeoutMillis or when the link
     * drops.
     */
    public void connectDevice(String mac, long timeoutMillis, BleGattCallback callback) {
        // Closes any previous link first, which also disarms its timeout and makes its
        // GattCallback ignore later events.
        closeBluetoothGatt();
        GattCallback connection = new GattCallback(callback);
        gattCallback = connection;
        handler.postDelayed(connection.timeout, timeoutMillis);
        // autoConnect false requests a direct connection attempt now, rather than waiting for the
        // device to appear.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(mac).connectGatt(context, false, connection);
    }

    public int getBluetoothState() {
        return bluetoothAdapter.getState();
    }

    /**
     * Enables indications (once per characteristic) and hands the characteristic to callback on
     * its next change.
     */
    public void indicateDevice(String serviceUuid, String charUuid, BleCharacterCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, charUuid);
        if (characteristic == null) {
            callback.onFailure(new BleException("characteristic not found: " + charUuid));
            return;
        }
        // Stored before enabling, so an indication arriving at once already finds its callback;
        // only the next change reaches it.
        indicateCallbacks.put(characteristic.getUuid(), callback);
        // Local enabling only routes changes to onCharacteristicChanged; the peer sends
        // indications after the CCCD write below.
        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        // Compares the locally cached descriptor value, so once a call has set it no further
        // descriptor write is issued. A characteristic without a CCCD gets no write at all.
        if (descriptor != null && !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void writeDevice(String serviceUuid, String charUuid, byte[] data, BleCharacterCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, charUuid);
        if (characteristic == null) {
            callback.onFailure(new BleException("characteristic not found: " + charUuid));
            return;
        }
        // Registered before the write so that a fast onCharacteristicWrite finds it; it is removed
        // again if the write never starts.
        writeCallbacks.put(characteristic.getUuid(), callback);
        characteristic.setValue(data);
        // Android runs one GATT operation at a time, so writeCharacteristic returns false while
        // another is in flight, which leads to the failure path.
        if (!bluetoothGatt.writeCharacteristic(characteristic)) {
            writeCallbacks.remove(characteristic.getUuid());
            callback.onFailure(new BleException("write not started: " + charUuid));
        }
    }

    /**
     * Only builds the message; this method does no Bluetooth I/O.
     */
    public Message sendData(String data) {
        ProtoBuffer.SendDataResponse body = ProtoBuffer.SendDataResponse.newBuilder()
                .setBaseResponse(ProtoBuffer.BaseResponse.newBuilder().setErrCode(0))
                .setData(ByteString.copyFromUtf8(data))
                .build();
        return ManageMessage.setMessage(20002, body.toByteArray());
    }

    /**
     * Disconnects and closes the connection; its later events and pending callbacks are dropped.
     */
    public void closeBluetoothGatt() {
        // Fields are read into locals and cleared before disconnecting, so callbacks racing on the
        // GATT thread already see this connection as gone.
        BluetoothGatt gatt = bluetoothGatt;
        GattCallback connection = gattCallback;
        gattCallback = null;
        bluetoothGatt = null;
        indicateCallbacks.clear();
        writeCallbacks.clear();
        if (connection != null) {
            // Cancels the connect timeout so it cannot fire later; fail's gattCallback check is a
            // second guard.
            handler.removeCallbacks(connection.timeout);
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public boolean disableBluetooth() {
        return bluetoothAdapter.disable();
    }

    private BluetoothGattCharacteristic getCharacteristic(String serviceUuid, String charUuid) {
        BluetoothGatt gatt = bluetoothGatt;
        // A null result means not connected, so indicateDevice and writeDevice report not found
        // instead of throwing.
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(charUuid));
    }

    /** Events of one connection; ignored once that connection is closed or replaced. */
    private class GattCallback extends BluetoothGattCallback {
        private final BleGattCallback callback;
        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                fail("connect timeout");
            }
        };

        GattCallback(BleGattCallback callback) {
            this.callback = callback;
        }

        private void fail(String description) {
            // A replaced or closed connection never reports, so its late timeout or drop cannot
            // close the current link.
            if (gattCallback != this) {
                return;
            }
            // Closes before notifying, so a caller that reconnects from onConnectFailure starts
            // from a cleared state.
            closeBluetoothGatt();
            callback.onConnectFailure(new BleException(description));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gattCallback != this) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                handler.removeCallbacks(timeout);
                // Stored again because this callback can arrive before connectGatt's return value
                // has been assigned in connectDevice.
                bluetoothGatt = gatt;
                callback.onConnectSuccess(gatt, status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any drop, even after a successful connect, ends in onConnectFailure and a closed
                // client.
                fail("disconnected, status " + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gattCallback == this) {
                callback.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gattCallback != this) {
                return;
            }
            // remove makes each registration one-shot: later indications are dropped until
            // indicateDevice registers again.
            BleCharacterCallback characterCallback = indicateCallbacks.remove(characteristic.getUuid());
            if (characterCallback != null) {
                characterCallback.onSuccess(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Looked up only for the current connection, and removed so that a repeated write
            // event cannot call it twice.
            BleCharacterCallback characterCallback = gattCallback == this ? writeCallbacks.remove(characteristic.getUuid()) : null;
            if (characterCallback == null) {
                return;
            }
            // Any other status, for example 5, goes to onFailure as "write failed, status 5".
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characterCallback.onSuccess(characteristic);
            } else {
                characterCallback.onFailure(new BleException("write failed, status " + status));
            }
        }
    }
}
