/*
 * Shared by fetchDeviceList and fetchSearchDevice to deliver one DeviceListBean page or an error.
 */
package cn.jalvovio.lib.listeners;

import cn.jalvovio.lib.model.DeviceListBean;

/**
 * 设备列表（按类型或搜索）结果
 */
public interface MiaoDeviceListListener {
    void onDeviceLisResponse(DeviceListBean bean);

    void onError(int code, String msg);
}
