/*
 * Result listener for characteristic operations. onSuccess receives the characteristic read,
 * written or changed, and onFailure receives a BleException.
 */
package cn.jalvovio.core.lib.bluetooth.conn;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.jalvovio.core.lib.bluetooth.exception.BleException;

/**
 * 特征操作回调；exception is never null
 */
public abstract class BleCharactCallback {

    public abstract void onSuccess(BluetoothGattCharacteristic characteristic);

    public abstract void onFailure(BleException exception);
}
