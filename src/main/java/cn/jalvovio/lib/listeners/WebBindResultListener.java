/*
 * Receives the bind page outcome as a single integer code.
 */
package cn.jalvovio.lib.listeners;

/**
 * 网页绑定结果：1 成功，-1 失败，-2 页面出错
 */
public interface WebBindResultListener {
    void setBindResult(int result);
}
