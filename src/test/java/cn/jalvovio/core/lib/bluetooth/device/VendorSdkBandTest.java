/*
 * Drives bands on the pedometer SDK through one scripted sync. syncStepsAndSleep connects a fake
 * device on the ff00 service, checks each command the SDK writes to ff01, and answers on ff02 with
 * dated records and an acknowledgement of the form 0x81, command, 0, after which the next command
 * is written. The idle calls let the SDK act on each acknowledgement before the next check. It
 * then checks the steps and sleep totals on the listener and the server; the FILO2 test continues
 * the same chain with heart-rate records and a live test.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.model.HeartBean;
import cn.jalvovio.lib.model.SleepBean;
import cn.jalvovio.lib.model.SportBean;
import cn.jalvovio.stub.device.FakeDevice;

/** Bands on the pedometer SDK: the sync chain after connecting, today's steps and sleep, and (FILO2) heart rate. */
@RunWith(RobolectricTestRunner.class)
public class VendorSdkBandTest extends VendorSdkFlow {

    private static final String SERVICE = "0000ff00-0000-1000-8000-00805f9b34fb";
    private static final String WRITE = "0000ff01-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY = "0000ff02-0000-1000-8000-00805f9b34fb";

    /**
     * Kept in a field so the FILO2 test can continue talking to the device after the shared sync.
     */
    private FakeDevice dev;

    /** The band's date bytes (yy MM dd) of today plus dayOffset days, then the given bytes. */
    private static byte[] dated(int type, int dayOffset, int... rest) {
        // Builds the record type, a two-digit year, the month and the day, so the SDK counts the
        // record as today's or, with an offset of -1, yesterday's.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        int[] f = new int[4 + rest.length];
        f[0] = type;
        f[1] = c.get(Calendar.YEAR) - 2000;
        f[2] = c.get(Calendar.MONTH) + 1;
        f[3] = c.get(Calendar.DAY_OF_MONTH);
        System.arraycopy(rest, 0, f, 4, rest.length);
        return bytes(f);
    }

    /** The band answers each command the app writes, in order: clock, user, steps, sleep. */
    private void syncStepsAndSleep(int type, String name) {
        // The MAC ends in the type as decimal text, for example :73.
        dev = new FakeDevice(app, name, "A0:00:00:00:00:" + type).service(SERVICE, WRITE, NOTIFY);
        fetch(type, "A0:00:00:00:00:" + type, user(1));
        dev.connect();
        // Only the command byte is checked, since the clock bytes depend on the current time.
        assertEquals(1, dev.written(WRITE)[0]);                          // the SDK sets the clock
        dev.notify(NOTIFY, bytes(0x81, 1, 0));
        idle(20);
        assertEquals(List.of(1, 2), statuses);
        assertArrayEquals(bytes(2, 175, 70, 5, 0x27, 0x10, 3, 150), dev.written(WRITE)); // height, weight
        dev.notify(NOTIFY, bytes(0x81, 2, 0));
        idle(20);
        // Command 3 asks for steps.
        assertArrayEquals(bytes(3), dev.written(WRITE));
        dev.notify(NOTIFY, dated(0x82, 0, 8, 0, 0x03, 0xE8, 20));      // 08:00 walking 1000 steps
        dev.notify(NOTIFY, dated(0x82, 0, 9, 1, 0x01, 0xF4, 5));       // 09:00 running 500 steps
        dev.notify(NOTIFY, dated(0x82, 0, 10, 0, 0x27));                // short: dropped
        dev.notify(NOTIFY, bytes(0x81, 3, 0));
        idle(20);
        // Command 4 asks for sleep.
        assertArrayEquals(bytes(4), dev.written(WRITE));
        dev.notify(NOTIFY, dated(0x83, -1, 23, 0, 0, 60));             // last night 23:00 deep 60 min
        dev.notify(NOTIFY, dated(0x83, 0, 0, 0, 1, 120));              // 00:00 light 120 min
        dev.notify(NOTIFY, dated(0x83, 0, 2, 0, 0, 30));               // 02:00 deep 30 min
        dev.notify(NOTIFY, dated(0x83, 0, 2, 30, 2, 10));              // 02:30 awake 10 min
        dev.notify(NOTIFY, bytes(0x81, 4, 0));
        idle(20);

        assertEquals(DataTypeEnum.DATA_SPORT, types.get(0));
        SportBean sport = (SportBean) data.get(0);
        // 0x03E8 = 1000 walking plus 0x01F4 = 500 running steps; the short record adds nothing.
        assertEquals(1500, sport.getSteps());
        JsonObject sent = awaitRecords("sport", 1).get(0);
        assertEquals(1500, sent.get("steps").getAsInt());
        // Distance and calories are compared with the listener's bean rather than with fixed
        // numbers.
        assertEquals(sport.getDistance(), sent.get("distance").getAsDouble(), 0.01);
        assertEquals(sport.getCalories(), sent.get("calories").getAsDouble(), 0.01);

        assertEquals(DataTypeEnum.DATA_SLEEP, types.get(1));
        SleepBean sleep = (SleepBean) data.get(1);
        // Deep sleep is 60 + 30 minutes, in seconds, including the record from last night.
        assertEquals(90 * 60, sleep.getDeep_time());
        assertEquals(120 * 60, sleep.getLight_time());
        // Effective sleep is deep plus light, 90 + 120 = 210 minutes; the total, 220, adds the 10
        // awake minutes.
        assertEquals(210 * 60, sleep.getEffect_duration());
        assertEquals(220 * 60, sleep.getDuration());
        assertEquals(220 * 60, awaitRecords("sleep", 1).get(0).get("duration").getAsInt());
    }

    @Test
    public void filo1SyncsTodaysStepsAndSleep() {
        syncStepsAndSleep(73, "M6");
        // FILO1 stops after sleep, so only the two readings are reported.
        assertEquals(2, data.size());
    }

    @Test
    public void filo2AlsoSyncsTheDaysAverageHeartRate() {
        syncStepsAndSleep(74, "MH28B");
        idle(20);
        // FILO2 goes on with command 5, which asks for heart rates.
        assertArrayEquals(bytes(5), dev.written(WRITE));
        dev.notify(NOTIFY, dated(0x84, 0, 8, 10, 72));
        dev.notify(NOTIFY, dated(0x84, 0, 8, 20, 80));
        dev.notify(NOTIFY, dated(0x84, 0, 8, 30, 94));
        dev.notify(NOTIFY, dated(0x84, 0, 8, 40));                      // short: dropped
        dev.notify(NOTIFY, bytes(0x81, 5, 0));
        idle(0);
        assertEquals(DataTypeEnum.DATA_HEART, types.get(2));
        // The mean of the three full records: (72 + 80 + 94) / 3 = 82; the short record is
        // dropped.
        assertEquals(82, ((HeartBean) data.get(2)).getHeart_rate());
        assertArrayEquals(bytes(6, 2), dev.written(WRITE));              // then a live test
        dev.notify(NOTIFY, bytes(0x85, 77, 1));                          // one rate a connection: not sent
        assertEquals(3, data.size());
        idle(61000);                                                      // heart rates go up in batches
        // anyMatch is used because the batch uploaded after the minute may hold other entries too.
        assertTrue(awaitRecords("heart", 1).stream().anyMatch(r -> r.get("heart_rate").getAsInt() == 82));
    }
}
