// Stand-in for the cysavia band SDK's SportBean (com.cysavia.band): the band's current day totals.
package com.cysavia.band.model;

public class SportBean {
    private final int crtSteps;
    private final int distance;
    private final int calorie;

    public SportBean(int crtSteps, int distance, int calorie) {
        this.crtSteps = crtSteps;
        this.distance = distance;
        this.calorie = calorie;
    }

    public int getCrtSteps() {
        return crtSteps;
    }

    /** metres */
    public int getDistance() {
        return distance;
    }

    /** kcal */
    public int getCalorie() {
        return calorie;
    }
}
