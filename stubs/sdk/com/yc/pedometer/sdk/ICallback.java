// Stand-in for the vendor's band SDK (com.yc.pedometer): link and command results.
package com.yc.pedometer.sdk;

public interface ICallback {
    /**
     * status: 20 connected, 19 disconnected, 6 time set, 8 user info set, 2 step sync done,
     * 5 sleep sync done, 23 heart-rate sync done, 40/41 no password / password set.
     */
    void OnResult(boolean result, int status);

    void OnDataResult(boolean result, int status, byte[] data);

    /** GATT status of each command write */
    void onCharacteristicWriteCallback(int status);

    void onIbeaconWriteCallback(boolean result, int code, int cmd, String data);

    void onControlDialCallback(boolean result, int status, int value);

    void onQueryDialModeCallback(boolean result, int cmd, int mode, int value);
}
