/*
 * Blood pressure meter using YuWellBPInfo unchanged. The constructor empties the inherited
 * deviceNames before setDeviceName("KK"), leaving "KK" as the only name.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.MMBluetooth;

/**
 * 康康(KANGK)蓝牙血压计。厂家协议仓库中没有，按标准蓝牙血压规范(Blood Pressure
 * 0x1810 / 0x2A35)处理，即与 YuWellBPInfo 相同，只换默认蓝牙名称。
 */
public class KKBPInfo extends YuWellBPInfo {

    public KKBPInfo(Context context) {
        this(context, null);
    }

    public KKBPInfo(Context context, MMBluetooth mBluetooth) {
        super(context, mBluetooth);
        deviceNames.clear();
        setDeviceName("KK");
    }
}
