// Stand-in for the B3 band SDK's LDSleepRecord (com.landicorp.android): the sleep periods the band recorded.
package com.landicorp.android.landibandb3sdk.bean;

import java.util.List;

public class LDSleepRecord {

    public enum LDSleepStatus {
        SLEEP_STATUS_START, SLEEP_STATUS_END, SLEEP_STATUS_TAKE_OFF, SLEEP_STATUS_LIGHT, SLEEP_STATUS_DEEP
    }

    public static class LDSleepRecordItem {
        private final byte startHour;
        private final byte startMinute;
        private final byte endHour;
        private final byte endMinute;
        private final LDSleepStatus sleepStatus;

        public LDSleepRecordItem(byte startHour, byte startMinute, byte endHour, byte endMinute, LDSleepStatus sleepStatus) {
            this.startHour = startHour;
            this.startMinute = startMinute;
            this.endHour = endHour;
            this.endMinute = endMinute;
            this.sleepStatus = sleepStatus;
        }

        public byte getStartHour() {
            return startHour;
        }

        public byte getStartMinute() {
            return startMinute;
        }

        public byte getEndHour() {
            return endHour;
        }

        public byte getEndMinute() {
            return endMinute;
        }

        public LDSleepStatus getSleepStatus() {
            return sleepStatus;
        }
    }

    private final List<LDSleepRecordItem> sleepRecordItems;

    public LDSleepRecord(List<LDSleepRecordItem> sleepRecordItems) {
        this.sleepRecordItems = sleepRecordItems;
    }

    public List<LDSleepRecordItem> getSleepRecordItems() {
        return sleepRecordItems;
    }
}
