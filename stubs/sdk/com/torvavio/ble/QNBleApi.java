// Stand-in for the vendor's scale SDK (com.torvavio.ble). The SDK's functions sit behind its app-key
// check: initSDK(appId, ...) has the vendor's licence service validate the app id. No licence
// service exists here, so every app id is refused (ERROR_APP_ID) and the SDK never becomes
// validated. While it is not validated, startLeScan and connectDevice only report
// ERROR_NOT_VALIDATED to their callback: nothing is scanned, connected or measured, so no scale
// frame layout is defined.
package com.torvavio.ble;

import android.content.Context;

import com.torvavio.ble.utils.QNLog;

public class QNBleApi {
    private static final int ERROR_APP_ID = 1;
    private static final int ERROR_NOT_VALIDATED = 2;

    QNBleApi(Context context) {
    }

    /** Refuses every app id: there is no licence service to accept one. */
    public void initSDK(String appId, boolean debug, QNResultCallback callback) {
        QNLog.DEBUG = debug;
        QNLog.log("initSDK", appId, "refused");
        callback.onCompete(ERROR_APP_ID);
    }

    public void setWeightUnit(int unit) {
    }

    public void startLeScan(String mac, String name, QNBleScanCallback callback) {
        callback.onCompete(ERROR_NOT_VALIDATED);
    }

    public boolean isScanning() {
        return false;
    }

    public void stopScan() {
    }

    public void connectDevice(QNBleDevice device, String userId, int height, int gender, java.util.Date birthday,
                              QNBleCallback callback) {
        callback.onCompete(ERROR_NOT_VALIDATED);
    }

    public void disconnectDevice(String mac) {
    }

    public void disconnectAll() {
    }
}
