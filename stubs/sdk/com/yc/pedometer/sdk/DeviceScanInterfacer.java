// Stand-in for the vendor's band SDK (com.yc.pedometer): each device the LE scan finds.
package com.yc.pedometer.sdk;

import android.bluetooth.BluetoothDevice;

public interface DeviceScanInterfacer {
    void LeScanCallback(BluetoothDevice device, int rssi);
}
