/*
 * Drives several blood-pressure cuff handlers over simulated GATT. Each test connects a
 * FakeDevice, checks the first command the phone writes, plays notification frames and then checks
 * the readings. assertReadings reads the shared data and types lists by index, so every entry
 * recorded during a test must be a blood-pressure reading. It then waits for the same number of
 * uploaded bloodpress records and compares their values with what the listener heard.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.model.BloodPressureBean;
import cn.jalvovio.stub.device.FakeDevice;

/** Blood-pressure meters whose handlers talk GATT themselves: readings to the listener and the server. */
@RunWith(RobolectricTestRunner.class)
public class BloodPressureHandlersTest extends GattHandlerFlow {

    /** Each reading as "systolic/diastolic/pulse", in order on the listener, in any order on the server. */
    private void assertReadings(String... bp) {
        List<String> heard = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            BloodPressureBean b = reading(i);
            assertEquals(DataTypeEnum.DATA_BLOOD_PRESSURE, types.get(i));
            heard.add(b.getHigh_press() + "/" + b.getLow_press() + "/" + b.getHeart_rate());
        }
        // The listener's order is compared exactly against the expected list, so an extra, missing
        // or reordered reading fails here before the server is consulted.
        assertEquals(Arrays.asList(bp), heard);
        List<String> uploaded = new ArrayList<>();
        for (JsonObject u : awaitRecords("bloodpress", bp.length)) {
            uploaded.add(u.get("high_press").getAsInt() + "/" + u.get("low_press").getAsInt() + "/" + u.get("heart_rate").getAsInt());
        }
        // Both lists are sorted before the server comparison, so upload order never matters but
        // every value must still appear the same number of times.
        Collections.sort(heard);
        Collections.sort(uploaded);
        assertEquals(heard, uploaded);
    }

    @Test
    public void baolaiteBandCarriesANinthBitPerValue() {
        String ch = sig("fff4");
        FakeDevice dev = connectGatt(21, "BLT_WBP-2", "A0:00:00:00:21:01", null, sig("fff0"), ch);
        assertEquals("AA 06 78 00 00 00 00 7E", text(dev.written(ch)));
        // Values are single hex bytes, so 78 50 48 gives 120/80/72. In the last frame the 01
        // supplies the ninth bit that lifts systolic 02 to 258. The middle frame, 28 where the
        // others have 29, adds no reading.
        send(dev, ch, "AA 0B 29 00 00 78 50 00 48", "AA 0B 28 00 00 78 50 00 48", "AA 0B 29 01 00 02 64 00 5A");
        assertReadings("120/80/72", "258/100/90");
    }

    @Test
    public void biolandReportsTheStoredResultAtTheEndPacket() {
        String write = sig("1001");
        String notify = sig("1002");
        FakeDevice dev = connectGatt(24, "Bioland-BPM", "A0:00:00:00:24:01", null, sig("1000"), write, notify);
        idle(600);
        // The first command appears only after the 600 ms wait, and the device's 55 10 frame is
        // what makes the phone move on to the 5A 0B 01 command.
        assertTrue(text(dev.written(write)).startsWith("5A 0B 05"));
        send(dev, notify, "55 10 00 00 00 01 00 00 00 00");
        assertTrue(text(dev.written(write)).startsWith("5A 0B 01"));
        // an end packet before any result (a failed measurement) carries nothing
        send(dev, notify, "55 06 04 00 00 5F");
        send(dev, notify, "55 0F 03 18 05 01 0A 00 82 00 50 48 00 A1");
        // The result 82 50 48 is held back, so nothing reaches the listener until an end packet
        // follows it.
        assertTrue(data.isEmpty());
        // The 5F end packet releases 130/80/72; then 78 55 42 is reported as 120/85/66 at the 60
        // end packet.
        send(dev, notify, "55 06 04 00 00 5F", "55 0F 03 18 05 01 0B 00 78 00 55 42 00 A1", "55 06 04 00 00 60");
        // the app asks again and that measurement fails: nothing is reported
        fetch(24, "A0:00:00:00:24:01", null);
        send(dev, notify, "55 06 04 00 00 61");
        assertReadings("130/80/72", "120/85/66");
    }

    @Test
    public void mumuFollowsTheSigLayoutOnItsOwnCharacteristic() {
        String ch = sig("2a50");
        FakeDevice dev = connectGatt(29, "MUMU-BLE 1", "A0:00:00:00:29:01", null, sig("1810"), ch, sig("2a51"));
        assertEquals("FA 02 04 FA", text(dev.written(ch)));
        answerRead(dev, sig("2a51"), "01 5A"); // the device's state: not a reading
        // The second command goes out only once the state read has been answered.
        assertEquals("FA 20 00 1A FA", text(dev.written(ch)));
        // each value low byte first: 04 01 is 260
        send(dev, ch, "1E 82 00 55 00 61 00 E8 07 05 01 0A 00 00 48 00", "1E 04 01 50 00 5D 00 E8 07 05 01 0B 00 00 42 00");
        // Pulse is the 16-bit value after the seven time-stamp bytes (48 00 is 72). The third
        // value, 61 00 or 5D 00, is not part of the reading.
        assertReadings("130/85/72", "260/80/66");
    }

    @Test
    public void ximengJoinsFragmentsAndSkipsFramesWithoutAValue() {
        String write = sig("fff1");
        String notify = sig("fff2");
        FakeDevice dev = connectGatt(26, "SPPLE 1", "A0:00:00:00:26:01", null, sig("fff0"), write, notify);
        assertEquals("FE 81 00 00 00 01 0F", text(dev.written(write)));
        String head = "FF 19 00 00 00 00 00 00 00 00 ";
        String tail = " 00 00 00 00 00 00 00";
        // 25-byte frames in two notifications; 255 means no value yet
        send(dev, notify, head + "FF FF FF" + tail, "00 00 00 00 00", head + "78 50 48" + tail, "00 00 00 00 00");
        // The phone's request moves on from the first form once the frames have arrived.
        assertEquals("FE 82 00 00 00 02 0F", text(dev.written(write)));
        send(dev, notify, head + "82 55 42" + tail, "00 00 00 00 00");
        // half a frame, then a second cuff of the kind on the same handler: its frame is read whole
        send(dev, notify, head + "79 51 49" + tail);
        // The first cuff's 79 51 49 is never completed, and the second cuff's 7A 52 4A (122/82/74)
        // is read on its own, so fragments from two cuffs are never joined.
        FakeDevice other = connectGatt(26, "SPPLE 1", "A0:00:00:00:26:02", null, sig("fff0"), write, notify);
        send(other, notify, head + "7A 52 4A" + tail, "00 00 00 00 00");
        assertReadings("120/80/72", "130/85/66", "122/82/74");
    }

    @Test
    public void yianReportsSystolicAloneAsAnError() {
        String ch = sig("FFF6");
        FakeDevice dev = connectGatt(54, "FSRKB_BT-1", "A0:00:00:00:54:01", null, sig("FFF0"), ch);
        assertEquals("BE B0 01 C0 36", text(dev.written(ch)));
        // The CD frame gives nothing. 82 00 00 has systolic 130 with no diastolic or pulse, so it
        // adds status -1 instead of a reading. 88 5A 40 gives 136/90/64.
        send(dev, ch, "BE B0 05 CC 78 50 48", "BE B0 05 CD 78 50 48", "BE B0 05 CC 82 00 00", "BE B0 05 CC 88 5A 40");
        assertTrue(statuses.contains(-1));
        assertReadings("120/80/72", "136/90/64");
    }
}
