// Stand-in for the FastBle 1.x library (com.clj.fastble, not on Maven Central): characteristic callback type.
package com.clj.fastble.conn;

import android.bluetooth.BluetoothGattCharacteristic;

import com.clj.fastble.exception.BleException;

/**
 * Result of one characteristic operation (a write, or the next indication).
 */
public abstract class BleCharacterCallback {

    public abstract void onSuccess(BluetoothGattCharacteristic characteristic);

    public abstract void onFailure(BleException exception);
}
