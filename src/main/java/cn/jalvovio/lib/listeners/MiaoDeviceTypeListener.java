/*
 * Receives all device types as one unpaged ArrayList of DeviceTypeBean, or an error code and
 * message.
 */
package cn.jalvovio.lib.listeners;

import cn.jalvovio.lib.model.DeviceTypeBean;

import java.util.ArrayList;

/**
 * 设备类型列表结果
 */
public interface MiaoDeviceTypeListener {
    void onDeviceTyapeResponse(ArrayList<DeviceTypeBean> list);

    void onError(int code, String msg);
}
