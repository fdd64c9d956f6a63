// Stand-in for the B3 band SDK's connect listener (com.fenvetix.platform), as FenvetixMeSdkInfo uses it.
package com.fenvetix.platform.watch.listener;

public interface LKLDeviceConnectListener {
    /** success with code 1 = connected and ready; otherwise code is the GATT status */
    void connectResult(boolean success, int code);
}
