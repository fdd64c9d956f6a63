/*
 * Only the first len bytes of data are appended, each masked so that a signed byte such as -86 is
 * stored as 170 and matches the 0xAA test in parse.
 */
package cn.jalvovio.core.lib.bluetooth.device.kangtaiBP;

import cn.jalvovio.core.lib.bluetooth.device.bluetooth3.ICallBack;

/**
 * BluetoothChatService 收到数据时调用：字节存入 MtBuf.m_buf，通知 ICallBack，再由 MtBuf 组帧解析。
 */
public class CallBack {

    private final MtBuf mMtBuf;
    private final ICallBack mICallBack;

    public CallBack(MtBuf mtBuf, ICallBack iCallBack) {
        mMtBuf = mtBuf;
        mICallBack = iCallBack;
    }

    public void onReceive(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            MtBuf.m_buf.add(data[i] & 0xFF);
        }
        mICallBack.call();
        mMtBuf.parse();
    }
}
