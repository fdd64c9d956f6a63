// Stand-in for the vendor's scale SDK (com.torvavio.ble): result code of a call (1 the app id was
// refused, 2 the SDK is not validated).
package com.torvavio.ble;

public interface QNResultCallback {
    void onCompete(int code);
}
