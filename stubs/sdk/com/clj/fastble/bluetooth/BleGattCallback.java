// Stand-in for the FastBle 1.x library (com.clj.fastble, not on Maven Central): connection callback type.
package com.clj.fastble.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.clj.fastble.exception.BleException;

/**
 * Connection callback. The connecting side reports the link, the discovered services, and a
 * failure (connect error, timeout or loss of the link).
 */
public abstract class BleGattCallback extends BluetoothGattCallback {

    public abstract void onConnectSuccess(BluetoothGatt gatt, int status);

    @Override
    public abstract void onServicesDiscovered(BluetoothGatt gatt, int status);

    public abstract void onConnectFailure(BleException exception);
}
