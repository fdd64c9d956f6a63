// Stand-in for the cysavia band SDK's BodyInfoBean (com.cysavia.band): one body parameter reading.
package com.cysavia.band.model;

public class BodyInfoBean {
    private final int bodyParID;
    private final double bodyParValues;

    public BodyInfoBean(int bodyParID, double bodyParValues) {
        this.bodyParID = bodyParID;
        this.bodyParValues = bodyParValues;
    }

    /** 2 = SpO2 (%), 4 = heart rate (bpm) */
    public int getBodyParID() {
        return bodyParID;
    }

    public double getBodyParValues() {
        return bodyParValues;
    }
}
