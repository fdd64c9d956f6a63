// Stand-in for the vendor's scale SDK (com.torvavio.ble): gives the one QNBleApi of the process.
package com.torvavio.ble;

import android.content.Context;

public class QNApiManager {
    private static QNBleApi api;

    public static synchronized QNBleApi getApi(Context context) {
        if (api == null) {
            api = new QNBleApi(context.getApplicationContext());
        }
        return api;
    }
}
