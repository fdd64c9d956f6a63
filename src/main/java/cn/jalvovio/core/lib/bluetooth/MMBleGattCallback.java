/*
 * Connection listener driven by MMBluetooth's internal GATT callback. A link coming up or going
 * down becomes one of the two abstract calls, and service discovery arrives through the inherited
 * method.
 */
package cn.jalvovio.core.lib.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import cn.jalvovio.core.lib.bluetooth.exception.BleException;

/**
 * 连接回调。MMBluetooth does not hand this to connectGatt: it translates the GATT events into
 * onConnectSuccess / onConnectFailure and forwards onServicesDiscovered.
 */
public abstract class MMBleGattCallback extends BluetoothGattCallback {

    public abstract void onConnectSuccess(BluetoothGatt gatt, int status);

    public abstract void onConnectFailure(BleException exception);
}
