// Stand-in for the B3 band SDK's SportsRecord (com.fenvetix.platform): only the per-hour item FenvetixMeSdkInfo reads.
package com.fenvetix.platform.device.entity;

public class SportsRecord {

    public static class SportsRecordHourItem {
        private final int runCount;
        private final int walkCount;
        private final int distance;
        private final int calorie;

        public SportsRecordHourItem(int runCount, int walkCount, int distance, int calorie) {
            this.runCount = runCount;
            this.walkCount = walkCount;
            this.distance = distance;
            this.calorie = calorie;
        }

        public int getRunCount() {
            return runCount;
        }

        public int getWalkCount() {
            return walkCount;
        }

        /** metres walked and run in this hour */
        public int getDistance() {
            return distance;
        }

        /** kcal */
        public int getCalorie() {
            return calorie;
        }
    }
}
