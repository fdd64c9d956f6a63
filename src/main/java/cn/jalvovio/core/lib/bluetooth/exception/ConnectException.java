/*
 * Builds a BleException whose code is the given GATT status and whose text repeats it, e.g. status
 * 8 ends with "gatt status 8".
 */
package cn.jalvovio.core.lib.bluetooth.exception;

import android.bluetooth.BluetoothGatt;

/**
 * 连接失败或连接中断
 */
public class ConnectException extends BleException {

    public ConnectException(BluetoothGatt bluetoothGatt, int gattStatus) {
        super(gattStatus, "connection failed or lost, gatt status " + gattStatus);
    }
}
