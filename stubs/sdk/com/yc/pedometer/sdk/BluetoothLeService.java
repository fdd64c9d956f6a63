// Stand-in for the vendor's band SDK (com.yc.pedometer): the GATT link to the band.
//
// Service 0000ff00-0000-1000-8000-00805f9b34fb: write 0000ff01-…, notify 0000ff02-… (CCCD 0x2902).
// Once notifications are on, the SDK sets the band's clock itself (frame 01, see WriteCommandToBLE).
// Frames to the band: see WriteCommandToBLE; frames from the band: see DataProcessing.
package com.yc.pedometer.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.UUID;

public class BluetoothLeService {
    private static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** what of the message sent to the RSSI handler; arg1 = RSSI (dBm) */
    private static final int RSSI_MSG = 100;

    private final Context context;
    private volatile BluetoothGatt gatt;
    private volatile ICallback callback;
    private Handler rssiHandler;

    BluetoothLeService(Context context) {
        this.context = context;
    }

    public void setICallback(ICallback callback) {
        this.callback = callback;
    }

    public void setRssiHandler(Handler handler) {
        rssiHandler = handler;
    }

    public boolean readRssi() {
        BluetoothGatt g = gatt;
        return g != null && g.readRemoteRssi();
    }

    boolean connect(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return false;
        }
        disconnect();
        gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, gattCallback);
        return gatt != null;
    }

    void disconnect() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    boolean write(byte[] frame) {
        BluetoothGatt g = gatt;
        BluetoothGattService service = g == null ? null : g.getService(SERVICE);
        BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(WRITE);
        return c != null && c.setValue(frame) && g.writeCharacteristic(c);
    }

    private void result(boolean ok, int status) {
        ICallback cb = callback;
        if (cb != null) {
            cb.OnResult(ok, status);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                result(true, 20);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnect();
                result(false, 19);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE);
            BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(NOTIFY);
            BluetoothGattDescriptor cccd = c == null ? null : c.getDescriptor(CCCD);
            if (cccd != null && g.setCharacteristicNotification(c, true)) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(cccd);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            WriteCommandToBLE.getInstance(context).syncTime();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            ICallback cb = callback;
            if (cb != null) {
                cb.onCharacteristicWriteCallback(status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            DataProcessing.getInstance(context).parse(c.getValue(), callback);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            Handler h = rssiHandler;
            if (h != null && status == BluetoothGatt.GATT_SUCCESS) {
                h.obtainMessage(RSSI_MSG, rssi, 0).sendToTarget();
            }
        }
    };
}
