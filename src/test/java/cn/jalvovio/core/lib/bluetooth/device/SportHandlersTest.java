/*
 * Connects the HeKe band handler to a fake GATT device and cuts short the three-second waits of
 * its request thread so all requests are written at once. The test then checks the user packet and
 * the last hourly sleep request, answers with frames built by reply, and checks the day's
 * SportBean and the night's SleepBean on the listener and the server. The sleep hours fed in are
 * derived from the hour named in the last request, so the expected deep and light totals are
 * computed the same way.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.model.SleepBean;
import cn.jalvovio.lib.model.SportBean;
import cn.jalvovio.stub.device.FakeDevice;

/** The band whose handler talks GATT itself: the day's steps and the night's sleep to the listener and the server. */
@RunWith(RobolectricTestRunner.class)
public class SportHandlersTest extends GattHandlerFlow {

    /** Lets the handler's request thread, which waits 3 s before each request, send them all at once. */
    private static void hurryRequests() throws InterruptedException {
        // Looks for the request thread for up to 1000 rounds 5 ms apart and returns silently if it
        // never appears.
        for (int tries = 0; tries < 1000; tries++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    // A prefix match also catches nested and anonymous classes of HeKeSportInfo.
                    if (e.getClassName().startsWith(HeKeSportInfo.class.getName())) {
                        // One interrupt only ends one wait, so interrupts repeat until the thread
                        // has sent everything and exited.
                        while (t.isAlive()) {
                            t.interrupt();
                            Thread.sleep(5);
                        }
                        return;
                    }
                }
            }
            Thread.sleep(5);
        }
    }

    private static String reply(int kind, int b1, int b2, int b3, int b4, int b5, int b6) {
        // Twenty bytes: AA, six value bytes, eleven zeros, the kind at index 18, and a final 00.
        return String.format("AA %02X %02X %02X %02X %02X %02X 00 00 00 00 00 00 00 00 00 00 00 %02X 00",
                b1, b2, b3, b4, b5, b6, kind);
    }

    @Test
    public void hekeBandSendsTheDayTotalsAndTheAnsweredSleepHours() throws InterruptedException {
        String sync = "0000FFF1-0000-1000-8000-00805f9b34fb";
        String user = "0000FFF2-0000-1000-8000-00805f9b34fb";
        FakeDevice dev = connectGatt(37, "BCD-01", "A0:00:00:00:37:01", null, "0000FFF0-0000-1000-8000-00805f9b34fb", sync, user);
        hurryRequests();
        // the user packet carries the app's default height and weight (180 cm, 60 kg)
        byte[] profile = dev.written(user);
        assertEquals("AA 00 B4 3C 50", text(new byte[]{profile[0], profile[1], profile[7], profile[8], profile[9]}));
        // sleep is asked for hour by hour; the last request names the last hour
        byte[] last = dev.written(sync);
        assertEquals("AA A1", text(new byte[]{last[0], last[1]}));
        // last[2] is the hour of the last request; end is exclusive, and start goes back nine
        // hours but not below 0, so hour 7 gives 0 to 8.
        int end = last[2] + 1;
        int start = Math.max(0, end - 9);
        // steps 4*256+210, distance 150, calories 88: each value low byte first
        send(dev, sync, reply(4, 210, 4, 150, 0, 88, 0), reply(5, 1, 2, 3, 4, 5, 6));
        for (int hour = start; hour < end; hour++) {
            // motion below 10 is deep sleep, up to 254 light, 255 awake
            int motion = hour == start ? 255 : hour % 2 == 0 ? 5 : 100;
            send(dev, sync, reply(3, hour, 0, 0, 0, 0, motion));
        }
        assertEquals(2, data.size());
        assertEquals(DataTypeEnum.DATA_SPORT, types.get(0));
        SportBean sport = reading(0);
        assertEquals("1234 150 88", sport.getSteps() + " " + (int) sport.getDistance() + " " + (int) sport.getCalories());
        assertEquals(DataTypeEnum.DATA_SLEEP, types.get(1));
        int deep = 0;
        int light = 0;
        // Starts after the awake hour: with start 0 and end 8, hours 2, 4 and 6 give 3 deep and
        // hours 1, 3, 5 and 7 give 4 light.
        for (int hour = start + 1; hour < end; hour++) {
            deep += hour % 2 == 0 ? 1 : 0;
            light += hour % 2 == 0 ? 0 : 1;
        }
        SleepBean sleep = reading(1);
        // The duration is deep plus light, so the awake hour is left out.
        assertEquals(deep + " " + light + " " + (deep + light), sleep.getDeep_time() + " " + sleep.getLight_time() + " " + sleep.getDuration());
        assertEquals(1234, awaitRecords("sport", 1).get(0).get("steps").getAsInt());
        JsonObject night = awaitRecords("sleep", 1).get(0);
        assertEquals(deep + " " + light, night.get("deep_time").getAsInt() + " " + night.get("light_time").getAsInt());
    }
}
