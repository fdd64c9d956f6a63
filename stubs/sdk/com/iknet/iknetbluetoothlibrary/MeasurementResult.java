// Stand-in for the pulse-wave blood-pressure SDK's MeasurementResult (com.iknet.iknetbluetoothlibrary).
package com.iknet.iknetbluetoothlibrary;

public class MeasurementResult {
    private final int checkShrink;
    private final int checkDiastole;
    private final int checkHeartRate;

    public MeasurementResult(int checkShrink, int checkDiastole, int checkHeartRate) {
        this.checkShrink = checkShrink;
        this.checkDiastole = checkDiastole;
        this.checkHeartRate = checkHeartRate;
    }

    /** systolic, mmHg */
    public int getCheckShrink() {
        return checkShrink;
    }

    /** diastolic, mmHg */
    public int getCheckDiastole() {
        return checkDiastole;
    }

    /** pulse, bpm */
    public int getCheckHeartRate() {
        return checkHeartRate;
    }
}
