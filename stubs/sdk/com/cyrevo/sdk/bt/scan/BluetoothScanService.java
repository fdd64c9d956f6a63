// Stand-in for the vendor's scale SDK (com.cyrevo.sdk): a timed LE scan through BluetoothAdapter.
package com.cyrevo.sdk.bt.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyrevo.sdk.bt.InnerScanListener;

import java.util.UUID;

public class BluetoothScanService {
    private static final long DEFAULT_PERIOD = 10000;
    private static BluetoothScanService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long period;
    private UUID[] services;
    private InnerScanListener listener;
    private boolean scanning;
    private BluetoothDevice last;

    private final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            last = device;
            listener.scanDevice(device);
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public static synchronized BluetoothScanService getInstance() {
        if (instance == null) {
            instance = new BluetoothScanService();
        }
        return instance;
    }

    /** periodMillis <= 0: the default 10 s; services: advertised service filter, or null for all */
    public void init(Context context, int periodMillis, UUID[] services, InnerScanListener listener) {
        this.period = periodMillis > 0 ? periodMillis : DEFAULT_PERIOD;
        this.services = services;
        this.listener = listener;
    }

    public void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        stopScan();
        last = null;
        scanning = adapter != null && (services == null ? adapter.startLeScan(callback)
                : adapter.startLeScan(services, callback));
        if (!scanning) {
            listener.scanFinished(null);
            return;
        }
        listener.scanStart();
        handler.postDelayed(timeout, period);
    }

    public void stopScan() {
        if (scanning) {
            scanning = false;
            handler.removeCallbacks(timeout);
            BluetoothAdapter.getDefaultAdapter().stopLeScan(callback);
            listener.scanFinished(last);
        }
    }
}
