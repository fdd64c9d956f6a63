// Stand-in for the Sharkey band SDK's SportsRes (com.watchdata.sharkey.sdk): distances in metres, energy in kcal.
package com.watchdata.sharkey.sdk.api.pedo.bean;

public class SportsRes {
    private final float distance;
    private final int kCal;
    private final float distanceWalk;
    private final int kCalWalk;
    private final float distanceRun;
    private final int kCalRun;

    public SportsRes(float distance, int kCal, float distanceWalk, int kCalWalk, float distanceRun, int kCalRun) {
        this.distance = distance;
        this.kCal = kCal;
        this.distanceWalk = distanceWalk;
        this.kCalWalk = kCalWalk;
        this.distanceRun = distanceRun;
        this.kCalRun = kCalRun;
    }

    public float getDistance() {
        return distance;
    }

    public int getkCal() {
        return kCal;
    }

    public float getDistanceWalk() {
        return distanceWalk;
    }

    public int getkCalWalk() {
        return kCalWalk;
    }

    public float getDistanceRun() {
        return distanceRun;
    }

    public int getkCalRun() {
        return kCalRun;
    }
}
