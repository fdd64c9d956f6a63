/*
 * Write outcomes of MiaoHealthElder: an integer status or an error, both tagged by requestCode.
 */
package cn.jalvovio.lib.listeners;

/**
 * 老人设备操作结果，requestCode 标明请求
 */
public interface MiaoElderLinstener {
    void onStatus(int requestCode, int status);

    void onError(int requestCode, int errorCode, String msg);
}
