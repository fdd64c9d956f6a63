/*
 * Receives a Bluetooth session's events: status and device messages tagged by an integer,
 * measurements typed by DataTypeEnum, and a bare data-error signal.
 */
package cn.jalvovio.lib.listeners;

import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.model.DataBean;

/**
 * 蓝牙连接状态与测量数据
 */
public interface MiaoConnectBleListener {
    void onBleDataErr();

    void onBleStatusChange(int statusTag, String msg);

    void onBleDeviceMsg(int msgTag, String msg);

    <T extends DataBean> void onBleDataResponse(DataTypeEnum dataType, T data);
}
