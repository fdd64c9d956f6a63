/*
 * Attaches a main-thread timeout to an LeScanCallback. notifyScanStarted must run before the
 * timeout can fire, because the Runnable calls stopScan on the MMBluetooth that it saved. A
 * repeated call first removes the pending Runnable, so the countdown restarts rather than
 * stacking.
 */
package cn.jalvovio.core.lib.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import cn.jalvovio.core.lib.bluetooth.MMBluetooth;

/**
 * 定时扫描回调：MMBluetooth.startLeScan arms the timeout; when it runs out on the main thread the
 * scan is stopped and onScanTimeout is called. stopScan cancels it.
 */
public abstract class PeriodScanCallback implements BluetoothAdapter.LeScanCallback {
    /**
     * Protected and non-final, so a subclass may change it; a new value applies from the next
     * notifyScanStarted.
     */
    protected long timeoutMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MMBluetooth bluetooth;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // The scan is stopped before onScanTimeout runs, so a subclass sees no further results
            // while it handles the timeout.
            bluetooth.stopScan(PeriodScanCallback.this);
            onScanTimeout();
        }
    };

    public PeriodScanCallback(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public abstract void onScanTimeout();

    /**
     * 扫描开始：（重新）计时
     */
    public void notifyScanStarted(MMBluetooth bluetooth) {
        this.bluetooth = bluetooth;
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, timeoutMillis);
    }

    /**
     * 取消计时
     */
    public void removeTimeout() {
        handler.removeCallbacks(timeout);
    }
}
