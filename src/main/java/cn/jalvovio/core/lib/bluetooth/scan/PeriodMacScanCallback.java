/*
 * Filters the parent's scan results by MAC address. The found flag is never cleared, so one
 * instance reports at most one device, even across restarted scans. Only the timeout is cancelled
 * here; this class never stops the scan itself.
 */
package cn.jalvovio.core.lib.bluetooth.scan;

import android.bluetooth.BluetoothDevice;

/**
 * 按MAC查找设备：the first advertisement from mac (any case) cancels the timeout and is reported
 * once through onDeviceFound.
 */
public abstract class PeriodMacScanCallback extends PeriodScanCallback {
    private final String mac;
    private boolean found;

    public PeriodMacScanCallback(String mac, long timeoutMillis) {
        super(timeoutMillis);
        this.mac = mac;
    }

    public abstract void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (!found && mac.equalsIgnoreCase(device.getAddress())) {
            found = true;
            removeTimeout();
            onDeviceFound(device, rssi, scanRecord);
        }
    }
}
