// Stand-in for the Sharkey band SDK's SleepDataBean (com.watchdata.sharkey.sdk): times in seconds.
package com.watchdata.sharkey.sdk.api.sleep.bean;

public class SleepDataBean {
    private final int sleep_time_total;
    private final int sleep_time_deep;
    private final int sleep_time_light;
    private final int startMinutes;

    public SleepDataBean(int sleep_time_total, int sleep_time_deep, int sleep_time_light, int startMinutes) {
        this.sleep_time_total = sleep_time_total;
        this.sleep_time_deep = sleep_time_deep;
        this.sleep_time_light = sleep_time_light;
        this.startMinutes = startMinutes;
    }

    public int getSleep_time_total() {
        return sleep_time_total;
    }

    public int getSleep_time_deep() {
        return sleep_time_deep;
    }

    public int getSleep_time_light() {
        return sleep_time_light;
    }

    /** start of the record, minutes after midnight */
    public int getStartMinutes() {
        return startMinutes;
    }
}
