/*
 * Same as BioLandBPInfo except initDeviceInfo, which selects the glucose branch by setting
 * deviceType and deviceName to the BGM constants.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.MMBluetooth;

/**
 * Bioland 血糖仪。协议与 BioLandBPInfo 相同，只是从血糖分支(BGM, Bioland-BGM)开始。
 */
public class BioLandBGInfo extends BioLandBPInfo {

    public BioLandBGInfo(Context context) {
        this(context, null);
    }

    public BioLandBGInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
    }

    @Override
    public void initDeviceInfo() {
        deviceType = BGM;
        deviceName = BG_NAME;
    }
}
