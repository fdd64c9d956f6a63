// Stand-in for the Sharkey band SDK's entry interface (com.watchdata.sharkey.sdk), as WoQiShouHuanSdkInfo uses it.
package com.watchdata.sharkey.sdk;

import com.watchdata.sharkey.sdk.api.comm.ISharkeyCommApi;
import com.watchdata.sharkey.sdk.api.conn.IScanListener;
import com.watchdata.sharkey.sdk.api.conn.ISharkeyConnApi;
import com.watchdata.sharkey.sdk.api.pedo.ISharkeyPedoApi;
import com.watchdata.sharkey.sdk.api.sleep.bean.SleepDataBean;

public interface ISharkeyFunc {

    interface ScanApi {
        /** scans for 30 s, or until the next scan or hand shake */
        void scan(IScanListener listener);
    }

    interface SleepApi {
        SleepDataBean analysisSleepData(byte[] sleepData);
    }

    ScanApi scan();

    ISharkeyConnApi conn();

    ISharkeyCommApi comm();

    ISharkeyPedoApi pedo();

    SleepApi sleep();
}
