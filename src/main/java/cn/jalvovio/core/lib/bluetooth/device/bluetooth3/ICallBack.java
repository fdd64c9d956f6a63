package cn.jalvovio.core.lib.bluetooth.device.bluetooth3;

/**
 * 串口收到的字节已存入 MtBuf.m_buf 后回调。
 */
public interface ICallBack {
    void call();
}
