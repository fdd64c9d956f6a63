// Stand-in for the vendor's band SDK (com.yc.pedometer): state of the SDK's Bluetooth service; 39 = ready (Bluetooth turned on).
package com.yc.pedometer.sdk;

public interface ServiceStatusCallback {
    void OnServiceStatuslt(int status);
}
