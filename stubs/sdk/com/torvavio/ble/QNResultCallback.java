// Stand-in for the vendor's scale SDK (com.torvavio.ble): result code of a call (0 OK, 1 no Bluetooth,
// 2 the scale is already connected).
package com.torvavio.ble;

public interface QNResultCallback {
    void onCompete(int code);
}
