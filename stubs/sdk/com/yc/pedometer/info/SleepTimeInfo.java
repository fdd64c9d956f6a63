// Stand-in for the vendor's band SDK (com.yc.pedometer): the sleep of one night (the segments starting from 18:00 the evening before).
package com.yc.pedometer.info;

public class SleepTimeInfo {
    private final int deepTime;
    private final int lightTime;
    private final int awakeCount;
    private final int sleepTotalTime;
    private final int[] sleepStatueArray;
    private final int[] durationTimeArray;
    private final int[] timePointArray;

    public SleepTimeInfo(int deepTime, int lightTime, int awakeCount, int sleepTotalTime,
                         int[] sleepStatueArray, int[] durationTimeArray, int[] timePointArray) {
        this.deepTime = deepTime;
        this.lightTime = lightTime;
        this.awakeCount = awakeCount;
        this.sleepTotalTime = sleepTotalTime;
        this.sleepStatueArray = sleepStatueArray;
        this.durationTimeArray = durationTimeArray;
        this.timePointArray = timePointArray;
    }

    /** minutes */
    public int getDeepTime() {
        return deepTime;
    }

    /** minutes */
    public int getLightTime() {
        return lightTime;
    }

    public int getAwakeCount() {
        return awakeCount;
    }

    /** minutes in bed: deep + light + awake */
    public int getSleepTotalTime() {
        return sleepTotalTime;
    }

    /** per segment: 0 deep, 1 light, 2 awake */
    public int[] getSleepStatueArray() {
        return sleepStatueArray;
    }

    /** per segment, minutes */
    public int[] getDurationTimeArray() {
        return durationTimeArray;
    }

    /** per segment, start as minute of its day */
    public int[] getTimePointArray() {
        return timePointArray;
    }
}
