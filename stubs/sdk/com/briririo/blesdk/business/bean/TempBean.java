// Stand-in for the vendor's thermometer parsing SDK (com.briririo.blesdk): one temperature reading.
package com.briririo.blesdk.business.bean;

public class TempBean {
    private final float temp;
    private final String time;

    public TempBean(float temp, String time) {
        this.temp = temp;
        this.time = time;
    }

    /** °C */
    public float getTemp() {
        return temp;
    }

    /** yyyy-MM-dd HH:mm */
    public String getTime() {
        return time;
    }
}
