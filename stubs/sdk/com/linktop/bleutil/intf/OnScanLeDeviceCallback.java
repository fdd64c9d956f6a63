// Stand-in for the thermometer SDK's scan callback (com.linktop.bleutil), as LinkTopSdkInfo uses it.
package com.linktop.bleutil.intf;

public interface OnScanLeDeviceCallback {
    /** the scan was stopped */
    void onScanEnd();

    /** one reading: mode, the thermometer's address, temperature in 0.01 °C, burst time */
    void onScanResult(String modeType, String mac, int temperature, int burstTime);
}
