/*
 * Single-device unbind outcome, shared by the health and elder interfaces.
 */
package cn.jalvovio.lib.listeners;

/**
 * 解绑设备结果
 */
public interface MiaoUnBindListener {
    void onUnBindResponse(int status);

    void onError(int code, String msg);
}
