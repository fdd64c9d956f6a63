// Stand-in for the vendor's band SDK (com.yc.pedometer): heart rate of one day.
package com.yc.pedometer.info;

public class RateOneDayInfo {
    private final String time;
    private final int rate;
    private final int currentRate;
    private final int lowestRate;
    private final int verageRate;
    private final int highestRate;

    public RateOneDayInfo(String time, int rate, int currentRate, int lowestRate, int verageRate,
                          int highestRate) {
        this.time = time;
        this.rate = rate;
        this.currentRate = currentRate;
        this.lowestRate = lowestRate;
        this.verageRate = verageRate;
        this.highestRate = highestRate;
    }

    /** HH:mm of the latest reading */
    public String getTime() {
        return time;
    }

    /** the latest reading */
    public int getRate() {
        return rate;
    }

    /** the latest live (rate test) reading, 0 if none */
    public int getCurrentRate() {
        return currentRate;
    }

    public int getLowestRate() {
        return lowestRate;
    }

    public int getVerageRate() {
        return verageRate;
    }

    public int getHighestRate() {
        return highestRate;
    }
}
