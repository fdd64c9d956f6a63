// Stand-in for the vendor's scale SDK (com.cyrevo.sdk): events of BluetoothScanService.
package com.cyrevo.sdk.bt;

import android.bluetooth.BluetoothDevice;

public interface InnerScanListener {
    void scanDevice(BluetoothDevice device);

    /** device: the last one found, or null */
    void scanFinished(BluetoothDevice device);

    void scanStart();
}
