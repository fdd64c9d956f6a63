// Stand-in for the vendor's scale SDK (com.cyrevo.sdk): a body-composition result.
package com.cyrevo.sdk;

public class BodyInfo {
    /** kg */
    public float weight;
    /** kg */
    public float bone;
    /** body fat, % */
    public float inFat;
    /** body water, % */
    public float water;
    /** muscle, % of weight */
    public float muscle;
    /** kcal/day */
    public float bmr;

    @Override
    public String toString() {
        return "BodyInfo{weight=" + weight + ", bone=" + bone + ", inFat=" + inFat + ", water=" + water
                + ", muscle=" + muscle + ", bmr=" + bmr + "}";
    }
}
