// Stand-in for the vendor's scale SDK (com.cyrevo.sdk): connects to the scale through
// BluetoothAdapter/BluetoothGatt, sends the visitor profile and turns the scale's weights into
// readings.
//
// Service 0000fff0-0000-1000-8000-00805f9b34fb: notify 0000fff1-… (CCCD 0x2902), write 0000fff2-….
// From the scale:  01 st wH wL     st 00 stable / 01 changing; weight in 0.01 kg (big-endian)
// To the scale:    02 s h a        visitor profile: s 00 male / 01 female, h height cm, a age
// A stable weight after a profile also gives a BodyInfo, estimated from BMI, age and sex.
package com.cyrevo.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

public class BluetoothSDKBase {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BTStatusListener statusListener;
    private final IDataListener dataListener;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private boolean connected;
    private String name;
    /** visitor profile; height 0 = none sent yet */
    private int height;
    private int age;
    private boolean male;

    public BluetoothSDKBase(Context context, BTStatusListener statusListener, IDataListener dataListener) {
        this.context = context;
        this.statusListener = statusListener;
        this.dataListener = dataListener;
    }

    /** Takes hold of the phone's Bluetooth; false when it has none. */
    public boolean bindService() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null;
    }

    public boolean connectBT(String name, String mac) {
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return false;
        }
        disconnectBT();
        this.name = name;
        statusListener.onConnectStart();
        gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, callback);
        return gatt != null;
    }

    public void disconnectBT() {
        BluetoothGatt g = gatt;
        gatt = null;
        connected = false;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    public boolean isConnectedBT() {
        return connected;
    }

    public void weightVisitorMan(int height, int age) throws BTNotReadyException {
        sendVisitor(true, height, age);
    }

    public void weightVisitorWoman(int height, int age) throws BTNotReadyException {
        sendVisitor(false, height, age);
    }

    private void sendVisitor(boolean male, int height, int age) throws BTNotReadyException {
        BluetoothGattService service = gatt == null || !connected ? null : gatt.getService(SERVICE);
        BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(WRITE);
        if (c == null) {
            throw new BTNotReadyException("scale not connected");
        }
        this.male = male;
        this.height = height;
        this.age = age;
        c.setValue(new byte[]{2, (byte) (male ? 0 : 1), (byte) height, (byte) age});
        gatt.writeCharacteristic(c);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                statusListener.onConnectSuccess(name, g.getDevice().getAddress());
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean was = connected;
                disconnectBT();
                if (was) {
                    statusListener.onDisconnected();
                } else {
                    statusListener.onConnectFailed();
                }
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
            } else {
                statusListener.onReadWriteStatus(false, service != null && service.getCharacteristic(WRITE) != null);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            statusListener.onReadWriteStatus(status == BluetoothGatt.GATT_SUCCESS,
                    g.getService(SERVICE).getCharacteristic(WRITE) != null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] v = c.getValue();
            if (v == null || v.length < 4 || v[0] != 1) {
                return;
            }
            float weight = (((v[2] & 0xFF) << 8) | (v[3] & 0xFF)) / 100f;
            dataListener.onNotificationWeight(v[1], weight);
            if (v[1] == 0 && height > 0) {
                dataListener.onNotificationBodyInfo(body(weight));
            }
        }
    };

    private BodyInfo body(float weight) {
        float bmi = weight / (height / 100f * height / 100f);
        BodyInfo b = new BodyInfo();
        b.weight = weight;
        // Fat share from BMI, age and sex; the rest is lean mass.
        b.inFat = 1.2f * bmi + 0.23f * age - (male ? 10.8f : 0) - 5.4f;
        float lean = weight * (1 - b.inFat / 100);
        b.bone = lean * 0.05f;
        b.water = lean * 0.73f / weight * 100;
        b.muscle = (lean - b.bone) / weight * 100;
        b.bmr = 370 + 21.6f * lean;
        return b;
    }
}
