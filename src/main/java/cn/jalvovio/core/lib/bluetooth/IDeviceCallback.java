package cn.jalvovio.core.lib.bluetooth;

/**
 * 设备回调：解析结果、蓝牙开关、连接状态和设备提示信息
 */
public interface IDeviceCallback {

    /**
     * Parsed result (JSON text) of operation type: 0 write characteristic, 1 read characteristic,
     * 2 write descriptor, 3 read descriptor, 4 characteristic notification, 5 descriptor
     * notification, 6 indication.
     */
    void onParseCallback(int type, String parseData, boolean isSuccessOf);

    /**
     * 手机蓝牙开关状态
     */
    void bluetoothStateCallback(boolean isOn);

    /**
     * 连接状态；操作时未连接也回调 false
     */
    void connectStateCallback(boolean isConnected);

    /**
     * 设备提醒信息
     */
    void deviceMsgCallBack(int msgType, String msg);
}
