/*
 * Gives the oximeter package its own session type; the constructor accepts only this package's
 * CallBack and passes it, with the context, to the parent unchanged.
 */
package cn.jalvovio.core.lib.bluetooth.device.kangtaiSPO2H;

import android.content.Context;

/**
 * 血氧仪的 SPP 会话，与 kangtaiBP.BluetoothChatService 相同(状态、connect、BleStateCallBack 均继承)。
 */
public class BluetoothChatService extends cn.jalvovio.core.lib.bluetooth.device.kangtaiBP.BluetoothChatService {

    public BluetoothChatService(Context context, CallBack callBack) {
        super(context, callBack);
    }
}
