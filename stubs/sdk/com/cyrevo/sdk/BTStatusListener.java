// Stand-in for the vendor's scale SDK (com.cyrevo.sdk): link events of BluetoothSDKBase.
package com.cyrevo.sdk;

public interface BTStatusListener {
    void onScanStart();

    void onScanEnd(boolean connected);

    void onConnectStart();

    void onConnectSuccess(String name, String mac);

    void onConnectFailed();

    void onDisconnected();

    /** r: notifications are on; w: the command characteristic is there */
    void onReadWriteStatus(boolean r, boolean w);
}
