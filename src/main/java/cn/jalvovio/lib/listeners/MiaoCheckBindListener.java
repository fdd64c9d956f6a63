/*
 * Receives checkDevice's outcome: an integer status, or an error code with a message.
 */
package cn.jalvovio.lib.listeners;

/**
 * 查询设备绑定状态结果
 */
public interface MiaoCheckBindListener {
    void onCheckBindRespone(int status);

    void onError(int code, String msg);
}
