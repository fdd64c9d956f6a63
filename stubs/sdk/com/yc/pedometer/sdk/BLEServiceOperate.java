// Stand-in for the vendor's band SDK (com.yc.pedometer): entry point for scanning (legacy LE scan
// of BluetoothAdapter) and for the link to the band (BluetoothLeService).
package com.yc.pedometer.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

public class BLEServiceOperate {
    /** ServiceStatusCallback status: Bluetooth is on, the service can connect */
    private static final int SERVICE_READY = 39;
    private static BLEServiceOperate instance;

    private final Context context;
    private final BluetoothLeService service;
    private DeviceScanInterfacer scanListener;
    private ServiceStatusCallback statusCallback;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scanListener != null) {
                scanListener.LeScanCallback(device, rssi);
            }
        }
    };

    private BLEServiceOperate(Context context) {
        this.context = context;
        service = new BluetoothLeService(context);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (statusCallback != null && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                        == BluetoothAdapter.STATE_ON) {
                    statusCallback.OnServiceStatuslt(SERVICE_READY);
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public static synchronized BLEServiceOperate getInstance(Context context) {
        if (instance == null) {
            instance = new BLEServiceOperate(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isSupportBle4_0() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void setDeviceScanListener(DeviceScanInterfacer listener) {
        scanListener = listener;
    }

    public void setServiceStatusCallback(ServiceStatusCallback callback) {
        statusCallback = callback;
    }

    public BluetoothLeService getBleService() {
        return service;
    }

    public void startLeScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.startLeScan(scanCallback);
        }
    }

    public void stopLeScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
    }

    public boolean connect(String mac) {
        return service.connect(mac);
    }

    public void disConnect() {
        service.disconnect();
    }
}
