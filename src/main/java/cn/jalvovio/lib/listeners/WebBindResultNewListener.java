/*
 * Bind page outcome, with the device number added to the result code.
 */
package cn.jalvovio.lib.listeners;

/**
 * 网页绑定结果及绑定的设备号（失败时为 null）
 */
public interface WebBindResultNewListener {
    void setBindResult(int result, String bindDeviceNo);
}
