/*
 * unbindAllDevice's outcome: one summary integer for all devices, or an error.
 */
package cn.jalvovio.lib.listeners;

/**
 * 解绑全部设备结果
 */
public interface MiaoUnBindAllListener {
    void onUnBindResponse(int summary_rst);

    void onError(int code, String msg);
}
