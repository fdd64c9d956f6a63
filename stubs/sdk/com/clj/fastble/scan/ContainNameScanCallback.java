// Stand-in for the FastBle 1.x library (com.clj.fastble, not on Maven Central): scan callback that keeps devices by name.
package com.clj.fastble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * LE scan callback that collects, once each, the devices whose name contains the given fragment.
 * The scanner runs it for getTimeoutMillis() and then calls onDeviceFound with what it collected.
 */
public abstract class ContainNameScanCallback implements BluetoothAdapter.LeScanCallback {
    private final String name;
    private final long timeoutMillis;
    private final List<BluetoothDevice> devices = new ArrayList<>();

    public ContainNameScanCallback(String name, long timeoutMillis) {
        this.name = name;
        this.timeoutMillis = timeoutMillis;
    }

    public abstract void onDeviceFound(BluetoothDevice[] devices);

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String deviceName = device.getName();
        synchronized (devices) {
            if (deviceName != null && deviceName.contains(name) && !devices.contains(device)) {
                devices.add(device);
            }
        }
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public BluetoothDevice[] getFoundDevices() {
        synchronized (devices) {
            return devices.toArray(new BluetoothDevice[0]);
        }
    }
}
