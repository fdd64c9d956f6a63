// Stand-in for the vendor's thermometer SDK (com.norribex.leyulib): receives each decoded reading.
package com.norribex.leyulib;

public interface LeYuDataCallback {
    /** data is a LeYuRealData (live reading) or a LeYuDataLog (stored reading). */
    void onData(Object data);
}
