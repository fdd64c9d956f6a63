// Stand-in for the vendor's band SDK (com.yc.pedometer): step totals of one day, split into walking and running.
package com.yc.pedometer.info;

public class StepOneDayAllInfo {
    private final String calendar;
    private final int walkSteps;
    private final int walkCalories;
    private final float walkDistance;
    private final int walkDurationTime;
    private final int runSteps;
    private final int runCalories;
    private final float runDistance;
    private final int runDurationTime;

    public StepOneDayAllInfo(String calendar, int walkSteps, int walkCalories, float walkDistance,
                             int walkDurationTime, int runSteps, int runCalories, float runDistance,
                             int runDurationTime) {
        this.calendar = calendar;
        this.walkSteps = walkSteps;
        this.walkCalories = walkCalories;
        this.walkDistance = walkDistance;
        this.walkDurationTime = walkDurationTime;
        this.runSteps = runSteps;
        this.runCalories = runCalories;
        this.runDistance = runDistance;
        this.runDurationTime = runDurationTime;
    }

    /** yyyyMMdd */
    public String getCalendar() {
        return calendar;
    }

    public int getStep() {
        return walkSteps + runSteps;
    }

    /** kcal */
    public int getCalories() {
        return walkCalories + runCalories;
    }

    /** km */
    public float getDistance() {
        return walkDistance + runDistance;
    }

    public int getWalkSteps() {
        return walkSteps;
    }

    public int getWalkCalories() {
        return walkCalories;
    }

    public float getWalkDistance() {
        return walkDistance;
    }

    /** minutes */
    public int getWalkDurationTime() {
        return walkDurationTime;
    }

    public int getRunSteps() {
        return runSteps;
    }

    public int getRunCalories() {
        return runCalories;
    }

    public float getRunDistance() {
        return runDistance;
    }

    /** minutes */
    public int getRunDurationTime() {
        return runDurationTime;
    }
}
