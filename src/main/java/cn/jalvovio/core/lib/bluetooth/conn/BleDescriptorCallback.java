/*
 * Result listener for descriptor reads and writes and for enabling descriptor notifications.
 * onSuccess receives the descriptor that was read or written.
 */
package cn.jalvovio.core.lib.bluetooth.conn;

import android.bluetooth.BluetoothGattDescriptor;

import cn.jalvovio.core.lib.bluetooth.exception.BleException;

/**
 * 描述器操作回调；exception is never null
 */
public abstract class BleDescriptorCallback {

    public abstract void onSuccess(BluetoothGattDescriptor descriptor);

    public abstract void onFailure(BleException exception);
}
