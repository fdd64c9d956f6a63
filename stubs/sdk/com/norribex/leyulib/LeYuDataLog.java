// Stand-in for the vendor's thermometer SDK (com.norribex.leyulib): a reading stored in the meter.
package com.norribex.leyulib;

public class LeYuDataLog {
    /** °C */
    public float Temp;

    LeYuDataLog(float temp) {
        Temp = temp;
    }
}
