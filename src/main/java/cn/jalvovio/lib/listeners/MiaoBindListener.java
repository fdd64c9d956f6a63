/*
 * Bind outcome: either one success string, or an error code with a message.
 */
package cn.jalvovio.lib.listeners;

/**
 * 绑定设备结果：普通设备返回设备号，老人设备返回状态
 */
public interface MiaoBindListener {
    void onBindDeviceSuccess(String deviceNo);

    void onError(int code, String msg);
}
