// Stand-in for the vendor's thermometer SDK (com.norribex.leyulib): a live reading.
package com.norribex.leyulib;

public class LeYuRealData {
    /** °C */
    public float Temp;

    LeYuRealData(float temp) {
        Temp = temp;
    }
}
