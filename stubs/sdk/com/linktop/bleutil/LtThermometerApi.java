/*
 * Stand-in for the thermometer SDK's LtThermometerApi (com.linktop.bleutil), with only the members
 * LinkTopSdkInfo calls. The thermometer is never connected: each reading comes from its LE
 * advertisement (legacy BluetoothAdapter.startLeScan), manufacturer-specific data (AD type 0xFF):
 *   [0-1] company id (any), [2] measuring mode (reported as its decimal text),
 *   [3-4] temperature in 0.01 °C, unsigned big-endian, [5] burst time (passed on as is).
 * Advertisements without these 6 bytes are ignored. Results run on the Bluetooth callback thread;
 * onScanEnd runs when the scan is stopped.
 */
package com.linktop.bleutil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.linktop.bleutil.intf.OnScanLeDeviceCallback;

public class LtThermometerApi {
    private static LtThermometerApi instance;
    private volatile OnScanLeDeviceCallback callback;

    public static synchronized LtThermometerApi getInstance(Context context) {
        if (instance == null) {
            instance = new LtThermometerApi();
        }
        return instance;
    }

    public void scanTemperature(OnScanLeDeviceCallback callback) {
        stopScanLeDevice();
        this.callback = callback;
        BluetoothAdapter.getDefaultAdapter().startLeScan(scan);
    }

    public void stopScanLeDevice() {
        OnScanLeDeviceCallback cb = callback;
        if (cb != null) {
            callback = null;
            BluetoothAdapter.getDefaultAdapter().stopLeScan(scan);
            cb.onScanEnd();
        }
    }

    private final BluetoothAdapter.LeScanCallback scan = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
            OnScanLeDeviceCallback cb = callback;
            // a manufacturer-specific AD structure of at least 6 data bytes
            for (int i = 0; cb != null && record != null && i + 1 < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
                if (record[i + 1] == (byte) 0xFF && (record[i] & 0xFF) >= 7 && i + 7 < record.length) {
                    cb.onScanResult(String.valueOf(record[i + 4] & 0xFF), device.getAddress(),
                            (record[i + 5] & 0xFF) << 8 | (record[i + 6] & 0xFF), record[i + 7] & 0xFF);
                    return;
                }
            }
        }
    };
}
