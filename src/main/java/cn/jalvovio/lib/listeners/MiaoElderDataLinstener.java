/*
 * Both methods carry requestCode, so one listener instance can tell several elder reads apart.
 */
package cn.jalvovio.lib.listeners;

import cn.jalvovio.lib.model.DataBean;

/**
 * 老人设备数据查询结果，requestCode 标明请求
 */
public interface MiaoElderDataLinstener {
    <T extends DataBean> void onElderDataResponse(int requestCode, T data);

    void onError(int requestCode, int errorCode, String msg);
}
