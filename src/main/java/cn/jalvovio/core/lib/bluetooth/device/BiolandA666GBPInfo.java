/*
 * Calls setDeviceName("A666") without clearing deviceNames, so the inherited names stay alongside
 * the new one. Parsing is unchanged.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.MMBluetooth;

/**
 * 爱奥乐(Bioland) A666 血压计。同一厂家，沿用 BioLandBPInfoNew 的血压协议；
 * 除 Bioland-BPM 外也接受广播名中含 A666 的设备。
 */
public class BiolandA666GBPInfo extends BioLandBPInfoNew {

    public BiolandA666GBPInfo(Context context) {
        this(context, null);
    }

    public BiolandA666GBPInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
        setDeviceName("A666");
    }
}
