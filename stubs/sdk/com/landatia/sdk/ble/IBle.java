// Stand-in for the vendor's scale BLE SDK (com.landatia.sdk.ble): the BLE operations BleService offers.
// Every result comes back as a broadcast (see BleService).
package com.landatia.sdk.ble;

import java.util.List;

public interface IBle {
    boolean adapterEnabled();

    void startScan();

    void stopScan();

    boolean requestConnect(String address);

    void disconnect(String address);

    List<BleGattService> getServices(String address);

    boolean requestCharacteristicNotification(String address, BleGattCharacteristic characteristic);

    boolean requestReadCharacteristic(String address, BleGattCharacteristic characteristic);

    boolean requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark);
}
