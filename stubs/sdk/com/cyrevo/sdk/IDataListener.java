// Stand-in for the vendor's scale SDK (com.cyrevo.sdk): readings of BluetoothSDKBase.
package com.cyrevo.sdk;

public interface IDataListener {
    void onNotificationBodyInfo(BodyInfo bodyInfo);

    /** status 0 = stable, 1 = still changing; weight in kg */
    void onNotificationWeight(int status, float weight);

    void onScaleUser(int user);

    void onReadHardwareID(String id);

    void onSetHardwareId(int result);

    void onResetHardwareId(int result);

    void onReadHardwareSoftVar(int version);
}
