// Stand-in for the vendor's scale BLE SDK (com.landatia.sdk.ble): a discovered GATT characteristic.
package com.landatia.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class BleGattCharacteristic {
    final BluetoothGattCharacteristic characteristic;

    BleGattCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public UUID getUuid() {
        return characteristic.getUuid();
    }

    public int getProperties() {
        return characteristic.getProperties();
    }

    public boolean setValue(byte[] value) {
        return characteristic.setValue(value);
    }
}
