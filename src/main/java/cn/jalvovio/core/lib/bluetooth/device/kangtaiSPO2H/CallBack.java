/*
 * The constructor accepts only this package's MtBuf, so received frames go through the two-byte
 * oximeter decode instead of the blood-pressure one.
 */
package cn.jalvovio.core.lib.bluetooth.device.kangtaiSPO2H;

import cn.jalvovio.core.lib.bluetooth.device.bluetooth3.ICallBack;

/**
 * 血氧仪的接收回调，与 kangtaiBP.CallBack 相同，只是配血氧的 MtBuf。
 */
public class CallBack extends cn.jalvovio.core.lib.bluetooth.device.kangtaiBP.CallBack {

    public CallBack(MtBuf mtBuf, ICallBack iCallBack) {
        super(mtBuf, iCallBack);
    }
}
