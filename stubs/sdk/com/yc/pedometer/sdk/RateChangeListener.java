// Stand-in for the vendor's band SDK (com.yc.pedometer): a live heart-rate reading.
package com.yc.pedometer.sdk;

public interface RateChangeListener {
    void onRateChange(int rate, int state);
}
