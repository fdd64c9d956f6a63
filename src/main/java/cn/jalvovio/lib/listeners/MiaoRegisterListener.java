/*
 * registerUserIdentity's outcome: success carries no data, failure an error code and message.
 */
package cn.jalvovio.lib.listeners;

/**
 * 用户注册（获取 token）结果
 */
public interface MiaoRegisterListener {
    void onSuccess();

    void onError(int code, String msg);
}
