// Stand-in for the vendor's band SDK (com.yc.pedometer): the store of synced band data (kept in
// memory for the process), keyed by day "yyyyMMdd", and the totals computed from it with the
// height and weight last sent by WriteCommandToBLE.sendStepLenAndWeightToBLE.
package com.yc.pedometer.sdk;

import android.content.Context;

import com.yc.pedometer.info.RateOneDayInfo;
import com.yc.pedometer.info.SleepTimeInfo;
import com.yc.pedometer.info.StepInfo;
import com.yc.pedometer.info.StepOneDayAllInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class UTESQLOperate {
    private static UTESQLOperate instance;

    /** day -> [hour * 2 + mode (0 walk, 1 run)] -> {steps, active minutes} */
    private final Map<String, int[][]> steps = new HashMap<>();
    /** day -> segment start (ms) -> {state, minutes, minute of its day} */
    private final Map<String, TreeMap<Long, int[]>> sleeps = new HashMap<>();
    /** day -> minute of day -> bpm */
    private final Map<String, TreeMap<Integer, Integer>> rates = new HashMap<>();
    private final Map<String, Integer> liveRates = new HashMap<>();
    /** cm, kg */
    private int height;
    private int weight;

    public static synchronized UTESQLOperate getInstance(Context context) {
        if (instance == null) {
            instance = new UTESQLOperate();
        }
        return instance;
    }

    synchronized void setBody(int height, int weight) {
        this.height = height;
        this.weight = weight;
    }

    synchronized void putSteps(String day, int hour, int mode, int count, int minutes) {
        int[][] d = steps.get(day);
        if (d == null) {
            steps.put(day, d = new int[48][2]);
        }
        d[hour * 2 + mode] = new int[]{count, minutes};
    }

    synchronized void putSleep(String day, long start, int minuteOfDay, int state, int minutes) {
        TreeMap<Long, int[]> d = sleeps.get(day);
        if (d == null) {
            sleeps.put(day, d = new TreeMap<>());
        }
        d.put(start, new int[]{state, minutes, minuteOfDay});
    }

    synchronized void putRate(String day, int minuteOfDay, int bpm, boolean live) {
        TreeMap<Integer, Integer> d = rates.get(day);
        if (d == null) {
            rates.put(day, d = new TreeMap<>());
        }
        d.put(minuteOfDay, bpm);
        if (live) {
            liveRates.put(day, bpm);
        }
    }

    /** Never null: a day without records gives zeros. */
    synchronized StepOneDayAllInfo queryStepOneDayAllInfo(String day) {
        int[] t = new int[4];
        int[][] d = steps.get(day);
        for (int i = 0; d != null && i < d.length; i++) {
            t[i % 2 * 2] += d[i][0];
            t[i % 2 * 2 + 1] += d[i][1];
        }
        // Stride from height (walking 0.415, running 0.65 of it); kcal = kg x km x factor.
        float walkKm = t[0] * height * 0.415f / 100000;
        float runKm = t[2] * height * 0.65f / 100000;
        return new StepOneDayAllInfo(day, t[0], Math.round(weight * walkKm * 0.8f), walkKm, t[1],
                t[2], Math.round(weight * runKm * 1.036f), runKm, t[3]);
    }

    public synchronized StepInfo queryStepInfo(String day) {
        if (!steps.containsKey(day)) {
            return null;
        }
        StepOneDayAllInfo all = queryStepOneDayAllInfo(day);
        return new StepInfo(day, all.getStep(), all.getCalories(), all.getDistance());
    }

    public synchronized SleepTimeInfo querySleepInfo(String day) {
        TreeMap<Long, int[]> d = sleeps.get(day);
        if (d == null) {
            return null;
        }
        int n = d.size();
        int[] states = new int[n];
        int[] durations = new int[n];
        int[] points = new int[n];
        int[] byState = new int[3];
        int awakeCount = 0;
        int i = 0;
        for (int[] s : d.values()) {
            states[i] = s[0];
            durations[i] = s[1];
            points[i++] = s[2];
            byState[Math.min(s[0], 2)] += s[1];
            awakeCount += s[0] >= 2 ? 1 : 0;
        }
        return new SleepTimeInfo(byState[0], byState[1], awakeCount, byState[0] + byState[1] + byState[2],
                states, durations, points);
    }

    public synchronized RateOneDayInfo queryRateOneDayMainInfo(String day) {
        TreeMap<Integer, Integer> d = rates.get(day);
        if (d == null) {
            return null;
        }
        int low = Integer.MAX_VALUE;
        int high = 0;
        int sum = 0;
        for (int bpm : d.values()) {
            low = Math.min(low, bpm);
            high = Math.max(high, bpm);
            sum += bpm;
        }
        int last = d.lastKey();
        Integer live = liveRates.get(day);
        return new RateOneDayInfo(String.format(Locale.US, "%02d:%02d", last / 60, last % 60), d.get(last),
                live == null ? 0 : live, low, Math.round((float) sum / d.size()), high);
    }

    // Totals are computed from the stored records whenever they are queried, and every record is
    // kept under its own day, so the day-change bookkeeping the app calls has nothing to do here.

    public void insertLastDayStepSQL(String day) {
    }

    public void updateStepSQL() {
    }

    public void updateRateSQL() {
    }

    public void isDeleteRefreshTable() {
    }

    public synchronized void isDeleteAllSQLTable() {
        steps.clear();
        sleeps.clear();
        rates.clear();
        liveRates.clear();
    }
}
