// Stand-in for the vendor's band SDK (com.yc.pedometer): firmware version check. It learns the
// band's firmware version from the READ_BLE_VERSION_ACTION broadcast (band frame 86) and then
// tells the listener, on the app's handler, that the version information is there.
package com.yc.pedometer.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.yc.pedometer.sdk.OnServerCallbackListener;
import com.yc.pedometer.utils.GlobalVariable;

public class Updates {
    /** OnServerCallback status: the band's version is known */
    private static final int VERSION_READY = 0;
    private static Updates instance;

    private final Context context;
    private Handler handler;
    private OnServerCallbackListener listener;
    private BroadcastReceiver receiver;
    private String bandVersion;

    private Updates(Context context) {
        this.context = context;
    }

    public static synchronized Updates getInstance(Context context) {
        if (instance == null) {
            instance = new Updates(context.getApplicationContext());
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setOnServerCallbackListener(OnServerCallbackListener listener) {
        this.listener = listener;
    }

    public void registerBroadcastReceiver() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                bandVersion = intent.getStringExtra("version");
                final OnServerCallbackListener l = listener;
                if (l != null && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            l.OnServerCallback(VERSION_READY);
                        }
                    });
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(GlobalVariable.READ_BLE_VERSION_ACTION));
    }

    /**
     * Compares the firmware image the app holds (localVersion, "major.minor") with the band's:
     * 1 the app's is newer (update possible), 0 same, 2 the band's is newer, -1 band version unknown.
     */
    public int getBLEVersionStatus(String localVersion) {
        if (bandVersion == null) {
            return -1;
        }
        String[] a = localVersion.split("\\.");
        String[] b = bandVersion.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y ? 1 : 2;
            }
        }
        return 0;
    }
}
