/*
 * fetchUserDeviceList's outcome: one page of bound devices in a BindDeviceListBean, or an error.
 */
package cn.jalvovio.lib.listeners;

import cn.jalvovio.lib.model.BindDeviceListBean;

/**
 * 用户已绑定设备列表结果
 */
public interface MiaoUserDeviceListListener {
    void onUserDeviceListResponse(BindDeviceListBean bean);

    void onError(int code, String msg);
}
