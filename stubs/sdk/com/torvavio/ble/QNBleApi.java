// Stand-in for the vendor's scale SDK (com.torvavio.ble): scans for the scales, connects to them
// through BluetoothAdapter/BluetoothGatt and turns their notifications into readings.
//
// A scale advertises a name starting with "QN-" (the rest is its model) and offers service
// 0000ffe0-0000-1000-8000-00805f9b34fb with notify characteristic 0000ffe1-… (CCCD 0x2902).
// Notification frame (big-endian):
//   AA st wH wL zH zL    st 00 unsteady / 01 final; weight in 0.01 kg; impedance in ohm (0 = none)
// A final frame gives weight and BMI, and with an impedance also body fat, water, muscle, bone and
// (when the birthday is known) BMR, from the user given to connectDevice.
package com.torvavio.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.torvavio.ble.utils.QNLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QNBleApi {
    private static final int OK = 0;
    private static final int ERROR_BLUETOOTH = 1;
    private static final int ERROR_BUSY = 2;
    static final String NAME_PREFIX = "QN-";
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private BluetoothAdapter.LeScanCallback scanning;
    /** 0 kg, 1 lb */
    private int unit;

    QNBleApi(Context context) {
        this.context = context;
    }

    /** Answers OK when the phone has Bluetooth, ERROR_BLUETOOTH when not. */
    public void initSDK(String appId, boolean debug, QNResultCallback callback) {
        QNLog.DEBUG = debug;
        QNLog.log("initSDK", appId);
        callback.onCompete(BluetoothAdapter.getDefaultAdapter() == null ? ERROR_BLUETOOTH : OK);
    }

    public void setWeightUnit(int unit) {
        this.unit = unit;
    }

    /** mac / name (both may be null): report only that address / names containing that text. */
    public void startLeScan(final String mac, final String name, final QNBleScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        stopScan();
        if (adapter == null) {
            callback.onCompete(ERROR_BLUETOOTH);
            return;
        }
        scanning = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String n = device.getName();
                if (n != null && n.startsWith(NAME_PREFIX) && (mac == null || mac.equals(device.getAddress()))
                        && (name == null || n.contains(name))) {
                    callback.onScan(new QNBleDevice(device.getAddress(), n));
                }
            }
        };
        callback.onCompete(adapter.startLeScan(scanning) ? OK : ERROR_BLUETOOTH);
    }

    public boolean isScanning() {
        return scanning != null;
    }

    public void stopScan() {
        if (scanning != null) {
            BluetoothAdapter.getDefaultAdapter().stopLeScan(scanning);
            scanning = null;
        }
    }

    public void connectDevice(QNBleDevice device, String userId, int height, int gender, Date birthday,
                              QNBleCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            callback.onCompete(ERROR_BLUETOOTH);
            return;
        }
        if (gatts.containsKey(device.getMac())) {
            callback.onCompete(ERROR_BUSY);
            return;
        }
        callback.onConnectStart(device);
        QNUser user = new QNUser(userId, height, gender, birthday);
        gatts.put(device.getMac(), adapter.getRemoteDevice(device.getMac())
                .connectGatt(context, false, new ScaleCallback(device, user, callback)));
        callback.onCompete(OK);
    }

    public void disconnectDevice(String mac) {
        BluetoothGatt gatt = gatts.remove(mac);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public void disconnectAll() {
        for (String mac : new ArrayList<>(gatts.keySet())) {
            disconnectDevice(mac);
        }
    }

    private class ScaleCallback extends BluetoothGattCallback {
        private final QNBleDevice device;
        private final QNUser user;
        private final QNBleCallback callback;

        ScaleCallback(QNBleDevice device, QNUser user, QNBleCallback callback) {
            this.device = device;
            this.user = user;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatts.get(device.getMac()) == gatt) {
                gatts.remove(device.getMac()).close();
                device.state = 0;
                callback.onDisconnected(device);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE);
            BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(NOTIFY);
            BluetoothGattDescriptor cccd = c == null ? null : c.getDescriptor(CCCD);
            if (cccd != null && gatt.setCharacteristicNotification(c, true)) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccd);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            device.state = 1;
            callback.onConnected(device);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            byte[] v = c.getValue();
            if (v == null || v.length < 6 || (v[0] & 0xFF) != 0xAA) {
                return;
            }
            float w = (((v[2] & 0xFF) << 8) | (v[3] & 0xFF)) / 100f;
            float shown = unit == 1 ? w * 2.20462f : w;
            if (v[1] == 0) {
                callback.onUnsteadyWeight(device, shown);
                return;
            }
            int z = ((v[4] & 0xFF) << 8) | (v[5] & 0xFF);
            float h = user.getHeight() / 100f;
            List<QNItemData> items = new ArrayList<>();
            items.add(new QNItemData(2, shown));
            items.add(new QNItemData(3, w / (h * h)));
            if (z > 0) {
                // Fat-free mass from impedance (height²/Z), weight and sex.
                float ffm = 0.518f * user.getHeight() * user.getHeight() / z + 0.231f * w
                        + (user.getGender() == 1 ? 4.229f : 0) - 4.104f;
                items.add(new QNItemData(4, (w - ffm) / w * 100));
                items.add(new QNItemData(7, ffm * 0.73f / w * 100));
                float bone = ffm * 0.05f;
                items.add(new QNItemData(9, ffm - bone));
                items.add(new QNItemData(10, bone));
                if (user.getBirthday() != null) {
                    Calendar born = Calendar.getInstance();
                    born.setTime(user.getBirthday());
                    Calendar now = Calendar.getInstance();
                    int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR)
                            - (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? 1 : 0);
                    items.add(new QNItemData(12, 10 * w + 625 * h - 5 * age + (user.getGender() == 1 ? 5 : -161)));
                }
            }
            callback.onReceivedData(device, new QNData(items));
        }
    }
}
