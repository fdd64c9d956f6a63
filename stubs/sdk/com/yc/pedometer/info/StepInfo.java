// Stand-in for the vendor's band SDK (com.yc.pedometer): step totals of one day.
package com.yc.pedometer.info;

public class StepInfo {
    private final String date;
    private final int step;
    private final int calories;
    private final float distance;

    public StepInfo(String date, int step, int calories, float distance) {
        this.date = date;
        this.step = step;
        this.calories = calories;
        this.distance = distance;
    }

    /** yyyyMMdd */
    public String getDate() {
        return date;
    }

    public int getStep() {
        return step;
    }

    /** kcal */
    public int getCalories() {
        return calories;
    }

    /** km */
    public float getDistance() {
        return distance;
    }
}
