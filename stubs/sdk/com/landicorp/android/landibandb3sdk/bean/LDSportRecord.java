// Stand-in for the B3 band SDK's LDSportRecord (com.landicorp.android): one day's hourly step counts.
package com.landicorp.android.landibandb3sdk.bean;

import java.util.List;

public class LDSportRecord {

    public static class LDSportRecordItem {
        public final int hour;
        public final int runCount;
        public final int walkCount;
        public final int calorie;

        public LDSportRecordItem(int hour, int runCount, int walkCount, int calorie) {
            this.hour = hour;
            this.runCount = runCount;
            this.walkCount = walkCount;
            this.calorie = calorie;
        }
    }

    private final int year;
    private final int month;
    private final int dayOfMonth;
    private final List<LDSportRecordItem> sportRecordItems;

    public LDSportRecord(int year, int month, int dayOfMonth, List<LDSportRecordItem> sportRecordItems) {
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
        this.sportRecordItems = sportRecordItems;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public List<LDSportRecordItem> getSportRecordItems() {
        return sportRecordItems;
    }
}
