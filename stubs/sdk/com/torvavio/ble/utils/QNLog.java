// Stand-in for the vendor's scale SDK (com.torvavio.ble): its log switch.
package com.torvavio.ble.utils;

import android.util.Log;

public class QNLog {
    public static boolean DEBUG;

    public static void log(String... parts) {
        if (DEBUG) {
            Log.d("QNLog", String.join(" ", parts));
        }
    }
}
