// Stand-in for the body-fat scale SDK's DTOPersonalAnalyticsData (com.zalsarel): one finished weighing.
package com.zalsarel.android.api.net.dto;

public class DTOPersonalAnalyticsData {
    private final int weight;
    private final double bmi;
    private final double bfp;
    private final double bodyWater;
    private final double bodyMuscle;
    private final double bodyBone;
    private final double basalMetabolism;

    public DTOPersonalAnalyticsData(int weight, double bmi, double bfp, double bodyWater, double bodyMuscle,
                                    double bodyBone, double basalMetabolism) {
        this.weight = weight;
        this.bmi = bmi;
        this.bfp = bfp;
        this.bodyWater = bodyWater;
        this.bodyMuscle = bodyMuscle;
        this.bodyBone = bodyBone;
        this.basalMetabolism = basalMetabolism;
    }

    /** grams */
    public int getWeight() {
        return weight;
    }

    public double getBmi() {
        return bmi;
    }

    /** body fat, % */
    public double getBfp() {
        return bfp;
    }

    /** body water, % */
    public double getBodyWater() {
        return bodyWater;
    }

    /** kg */
    public double getBodyMuscle() {
        return bodyMuscle;
    }

    /** kg */
    public double getBodyBone() {
        return bodyBone;
    }

    /** kcal a day */
    public double getBasalMetabolism() {
        return basalMetabolism;
    }
}
