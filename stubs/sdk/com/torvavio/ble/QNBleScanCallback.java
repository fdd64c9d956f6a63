// Stand-in for the vendor's scale SDK (com.torvavio.ble): scan results.
package com.torvavio.ble;

public interface QNBleScanCallback extends QNResultCallback {
    void onScan(QNBleDevice device);
}
