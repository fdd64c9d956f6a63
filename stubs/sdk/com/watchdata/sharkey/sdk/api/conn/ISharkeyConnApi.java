// Stand-in for the Sharkey band SDK's connection API (com.watchdata.sharkey.sdk), as WoQiShouHuanSdkInfo uses it.
package com.watchdata.sharkey.sdk.api.conn;

import com.watchdata.sharkey.sdk.Sharkey;

public interface ISharkeyConnApi {
    /** see ISharkeyConnListener */
    int getConnStatus();

    void setConnStatusListener(ISharkeyConnListener listener);

    /** blocking; 0 = linked */
    int handShake(Sharkey sharkey);

    /** blocking; 0 = accepted */
    int pair();

    /** blocking; 0 = accepted */
    int pairConfirm(String code);

    /** the result arrives through ISharkeyConnListener */
    void connect(Sharkey sharkey);

    void disConnect();
}
