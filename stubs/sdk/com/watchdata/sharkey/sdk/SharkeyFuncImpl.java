/*
 * Stand-in for the Sharkey band SDK's entry point (com.watchdata.sharkey.sdk), with only the members
 * WoQiShouHuanSdkInfo calls. Scanning, step figures and sleep analysis live here; the link and the
 * band's records are in SharkeyLink, which also gives the GATT layout.
 *
 * Advertisement (legacy LE scan): manufacturer-specific data (AD type 0xFF): [0-1] company id (any),
 *   [2] pair type (1 = Sharkey.PAIR_TYPE_NUMCODE), [3] device type, [4] firmware version,
 *   [5..] serial number (ASCII). Other advertisements are ignored.
 * Steps: a walking stride is 0.415 x height, a running stride 1.5 walking strides; about 0.5 kcal
 *   per kg and km walked and 1.0 per kg and km run. Total-only records (type 2) count as walking.
 * Sleep record: see SharkeyLink; each slot is 10 minutes.
 */
package com.watchdata.sharkey.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.watchdata.sharkey.sdk.api.comm.ISharkeyCommApi;
import com.watchdata.sharkey.sdk.api.comm.bean.PedoData;
import com.watchdata.sharkey.sdk.api.conn.IScanListener;
import com.watchdata.sharkey.sdk.api.conn.ISharkeyConnApi;
import com.watchdata.sharkey.sdk.api.pedo.ISharkeyPedoApi;
import com.watchdata.sharkey.sdk.api.pedo.bean.SportsRes;
import com.watchdata.sharkey.sdk.api.sleep.bean.SleepDataBean;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class SharkeyFuncImpl implements ISharkeyFunc, ISharkeyFunc.ScanApi, ISharkeyFunc.SleepApi, ISharkeyPedoApi {
    private static final int SLOT_SECONDS = 600;
    private static SharkeyFuncImpl ins;

    private final SharkeyLink link;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothAdapter.LeScanCallback scanning;
    private final Runnable stop = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private SharkeyFuncImpl(Context context) {
        link = new SharkeyLink(context, this);
    }

    public static synchronized void init(Context context) {
        if (ins == null) {
            ins = new SharkeyFuncImpl(context.getApplicationContext());
        }
    }

    public static ISharkeyFunc getIns() {
        return ins;
    }

    @Override
    public ScanApi scan() {
        return this;
    }

    @Override
    public ISharkeyConnApi conn() {
        return link;
    }

    @Override
    public ISharkeyCommApi comm() {
        return link;
    }

    @Override
    public ISharkeyPedoApi pedo() {
        return this;
    }

    @Override
    public SleepApi sleep() {
        return this;
    }

    @Override
    public synchronized void scan(final IScanListener listener) {
        stopScan();
        final List<String> except = listener.exceptMac();
        scanning = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
                for (int i = 0; record != null && i + 1 < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
                    int len = record[i] & 0xFF;
                    if (record[i + 1] == (byte) 0xFF && len >= 6 && i + len < record.length
                            && (except == null || !except.contains(device.getAddress()))) {
                        listener.onScan(new Sharkey(device.getName(), device.getAddress(), record[i + 4], record[i + 5],
                                record[i + 6] & 0xFF, new String(record, i + 7, len - 6, StandardCharsets.US_ASCII)), rssi);
                        return;
                    }
                }
            }
        };
        BluetoothAdapter.getDefaultAdapter().startLeScan(scanning);
        main.postDelayed(stop, 30000);
    }

    synchronized void stopScan() {
        main.removeCallbacks(stop);
        if (scanning != null) {
            BluetoothAdapter.getDefaultAdapter().stopLeScan(scanning);
            scanning = null;
        }
    }

    @Override
    public SportsRes getSportsRes(PedoData data, int height, int weight) {
        float stride = height * 0.415f / 100;
        float walk = data.getWalkNumData() * stride;
        float run = data.getRunNumData() * stride * 1.5f;
        int kCalWalk = Math.round(weight * walk / 1000 * 0.5f);
        int kCalRun = Math.round(weight * run / 1000);
        if (data.getType() == 2) {
            float all = data.getAllNumData() * stride;
            return new SportsRes(all, Math.round(weight * all / 1000 * 0.5f), walk, kCalWalk, run, kCalRun);
        }
        return new SportsRes(walk + run, kCalWalk + kCalRun, walk, kCalWalk, run, kCalRun);
    }

    @Override
    public SleepDataBean analysisSleepData(byte[] d) {
        int slots = 0;
        int deep = 0;
        int light = 0;
        int start = 0;
        if (d != null && d.length >= 2) {
            start = (d[0] & 0xFF) * 60 + (d[1] & 0xFF);
            for (int i = 2; i < d.length; i++, slots++) {
                if (d[i] == 2) {
                    deep++;
                } else if (d[i] == 1) {
                    light++;
                }
            }
        }
        return new SleepDataBean(slots * SLOT_SECONDS, deep * SLOT_SECONDS, light * SLOT_SECONDS, start);
    }
}
