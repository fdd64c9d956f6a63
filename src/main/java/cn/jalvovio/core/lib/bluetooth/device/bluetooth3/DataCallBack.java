package cn.jalvovio.core.lib.bluetooth.device.bluetooth3;

/**
 * MtBuf 组好一帧后回调测量结果(JSON 字符串)。
 */
public interface DataCallBack {
    void getData(String data);
}
