// Stand-in for the vendor's scale BLE SDK (com.landatia.sdk.ble): a decoded body-composition result.
package com.landatia.sdk.ble;

public class EvaluationResultBean {
    float weight;
    float boneWeight;
    float fatWeight;
    float waterWeight;
    float muscleWeight;
    int bmr;
    float bmi;

    /** kg */
    public float getWeight() {
        return weight;
    }

    /** kg */
    public float getBoneWeight() {
        return boneWeight;
    }

    /** body fat, % */
    public float getFatWeight() {
        return fatWeight;
    }

    /** body water, % */
    public float getWaterWeight() {
        return waterWeight;
    }

    /** muscle, % */
    public float getMuscleWeight() {
        return muscleWeight;
    }

    /** kcal/day */
    public int getBmr() {
        return bmr;
    }

    public float getBmi() {
        return bmi;
    }
}
