// Stand-in for the vendor's band SDK (com.yc.pedometer): firmware information became available (see Updates).
package com.yc.pedometer.sdk;

public interface OnServerCallbackListener {
    void OnServerCallback(int status);
}
