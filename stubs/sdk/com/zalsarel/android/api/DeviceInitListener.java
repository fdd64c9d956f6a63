// Stand-in for the body-fat scale SDK's DeviceInitListener (com.zalsarel).
package com.zalsarel.android.api;

public interface DeviceInitListener {
    void onDeviceInitFailure();

    void onDeviceInitSuccess();
}
