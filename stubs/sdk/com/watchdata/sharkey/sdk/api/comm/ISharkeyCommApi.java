// Stand-in for the Sharkey band SDK's common-function API (com.watchdata.sharkey.sdk), as WoQiShouHuanSdkInfo uses it.
package com.watchdata.sharkey.sdk.api.comm;

import com.watchdata.sharkey.sdk.api.comm.bean.PedoRes;

public interface ISharkeyCommApi {
    void setTime();

    /** blocking; at most count records, newest first */
    PedoRes getPedo(int count);

    /** blocking; the raw sleep record, for ISharkeyFunc.SleepApi, or null */
    byte[] getSleepData();
}
