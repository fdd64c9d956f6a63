/*
 * Glucose meter handled entirely by YuwellGlucoseInfo. The constructor clears the inherited
 * deviceNames before setDeviceName("BJ"), so "BJ" replaces the inherited names.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.MMBluetooth;

/**
 * 百捷(BAIJIE)蓝牙血糖仪。厂家协议仓库中没有，按标准蓝牙血糖规范(Glucose
 * 0x1808 / 0x2A18)处理，即与 YuwellGlucoseInfo 相同，只换默认蓝牙名称。
 */
public class BJGlucoseInfo extends YuwellGlucoseInfo {

    public BJGlucoseInfo(Context context) {
        this(context, null);
    }

    public BJGlucoseInfo(Context context, MMBluetooth mBluetooth) {
        super(context, mBluetooth);
        deviceNames.clear();
        setDeviceName("BJ");
    }
}
