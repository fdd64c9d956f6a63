// Stand-in for the vendor's scale BLE SDK (com.landatia.sdk.ble): a bound service doing the LE scan
// and GATT work through BluetoothAdapter/BluetoothGatt and reporting every event as a broadcast
// "com.landatia.sdk.ble.<event>" with the extras "ADDRESS" (String), "DEVICE" (device_found:
// the BluetoothDevice) and "VALUE" (characteristic_read/_changed/_write: the bytes).
package com.landatia.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleService extends Service implements IBle {
    private static final String PREFIX = "com.landatia.sdk.ble.";
    private static final String[] EVENTS = {"not_supported", "device_found", "no_bt_adapter", "gatt_connected",
            "gatt_disconnected", "service_discovered", "characteristic_read", "characteristic_changed",
            "characteristic_notification", "characteristic_indication", "characteristic_write"};
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            send(event("device_found", device.getAddress()).putExtra("DEVICE", device));
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                send(event("gatt_connected", address));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatts.get(address) == gatt) {
                gatts.remove(address).close();
                send(event("gatt_disconnected", address));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            send(event("service_discovered", gatt.getDevice().getAddress()));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            send(value("characteristic_read", gatt, c));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            send(value("characteristic_changed", gatt, c));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            send(value("characteristic_write", gatt, c));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            send(event("characteristic_notification", gatt.getDevice().getAddress()));
        }
    };

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        for (String e : EVENTS) {
            filter.addAction(PREFIX + e);
        }
        return filter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public IBle getBle() {
        return this;
    }

    @Override
    public boolean adapterEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void startScan() {
        if (adapter == null) {
            send(event("no_bt_adapter", null));
        } else {
            adapter.startLeScan(scanCallback);
        }
    }

    @Override
    public void stopScan() {
        if (adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
    }

    @Override
    public boolean requestConnect(String address) {
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        disconnect(address);
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        if (gatt != null) {
            gatts.put(address, gatt);
        }
        return gatt != null;
    }

    @Override
    public void disconnect(String address) {
        BluetoothGatt gatt = gatts.remove(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    public List<BleGattService> getServices(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt == null) {
            return null;
        }
        List<BleGattService> list = new ArrayList<>();
        for (BluetoothGattService s : gatt.getServices()) {
            list.add(new BleGattService(s));
        }
        return list;
    }

    @Override
    public boolean requestCharacteristicNotification(String address, BleGattCharacteristic characteristic) {
        BluetoothGatt gatt = gatts.get(address);
        BluetoothGattDescriptor cccd = characteristic.characteristic.getDescriptor(CCCD);
        if (gatt == null || cccd == null || !gatt.setCharacteristicNotification(characteristic.characteristic, true)) {
            return false;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(cccd);
    }

    @Override
    public boolean requestReadCharacteristic(String address, BleGattCharacteristic characteristic) {
        BluetoothGatt gatt = gatts.get(address);
        return gatt != null && gatt.readCharacteristic(characteristic.characteristic);
    }

    @Override
    public boolean requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark) {
        BluetoothGatt gatt = gatts.get(address);
        return gatt != null && gatt.writeCharacteristic(characteristic.characteristic);
    }

    private static Intent event(String name, String address) {
        return new Intent(PREFIX + name).putExtra("ADDRESS", address);
    }

    private static Intent value(String name, BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        return event(name, gatt.getDevice().getAddress()).putExtra("VALUE", c.getValue());
    }

    private void send(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
