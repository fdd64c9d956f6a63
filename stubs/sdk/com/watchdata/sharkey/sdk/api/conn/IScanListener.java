// Stand-in for the Sharkey band SDK's scan listener (com.watchdata.sharkey.sdk), as WoQiShouHuanSdkInfo uses it.
package com.watchdata.sharkey.sdk.api.conn;

import com.watchdata.sharkey.sdk.Sharkey;

import java.util.List;

public interface IScanListener {
    void onScan(Sharkey sharkey, int rssi);

    /** addresses to leave out of the results, or null */
    List<String> exceptMac();
}
