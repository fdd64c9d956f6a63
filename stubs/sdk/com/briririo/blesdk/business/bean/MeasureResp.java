// Stand-in for the vendor's scale parsing SDK (com.briririo.blesdk): a finished body-fat reading.
package com.briririo.blesdk.business.bean;

public class MeasureResp {
    private final String weight;
    private final String bodyFat;
    private final String bone;
    private final String tbw;
    private final String bmi;
    private final String kCal;
    private final String boneMuscle;

    public MeasureResp(String weight, String bodyFat, String bone, String tbw, String bmi, String kCal,
                       String boneMuscle) {
        this.weight = weight;
        this.bodyFat = bodyFat;
        this.bone = bone;
        this.tbw = tbw;
        this.bmi = bmi;
        this.kCal = kCal;
        this.boneMuscle = boneMuscle;
    }

    /** kg */
    public String getWeight() {
        return weight;
    }

    /** % */
    public String getBodyFat() {
        return bodyFat;
    }

    /** kg */
    public String getBone() {
        return bone;
    }

    /** body water, % */
    public String getTbw() {
        return tbw;
    }

    public String getBmi() {
        return bmi;
    }

    /** basal metabolic rate, kcal/day */
    public String getkCal() {
        return kCal;
    }

    /** muscle, % of weight */
    public String getBoneMuscle() {
        return boneMuscle;
    }
}
