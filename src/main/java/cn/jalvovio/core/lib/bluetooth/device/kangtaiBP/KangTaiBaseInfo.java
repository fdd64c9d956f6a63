/*
 * Gives classic-Bluetooth device classes a DeviceInfo whose GATT read, write and notification
 * hooks are all empty, so subclasses only supply what DeviceInfo still leaves abstract.
 * onServicesDiscovered is the one override with an effect: it stores the given callback in the
 * inherited mIDeviceCallback field and replaces any earlier one.
 */
package cn.jalvovio.core.lib.bluetooth.device.kangtaiBP;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.device.DeviceInfo;

/**
 * 康泰经典蓝牙设备的基类。数据走 BluetoothChatService 串口，由 MtBuf 直接给出 JSON，
 * 所以 GATT 读写、通知都不做事，parse 也不用。
 */
public abstract class KangTaiBaseInfo extends DeviceInfo {

    public KangTaiBaseInfo(Context context) {
        super(context);
    }

    public KangTaiBaseInfo(Context context, MMBluetooth bluetooth) {
        super(context, bluetooth);
    }

    @Override
    public String parse(int type, String data) {
        // Always returns null, whatever type and data are, so no decoded result ever comes back
        // through parse for these devices.
        return null;
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback mIDeviceCallback, byte[] data) {
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback mIDeviceCallback, byte[] data) {
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback mIDeviceCallback) {
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback mIDeviceCallback) {
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback mIDeviceCallback) {
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback mIDeviceCallback) {
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback mIDeviceCallback) {
        this.mIDeviceCallback = mIDeviceCallback;
    }
}
