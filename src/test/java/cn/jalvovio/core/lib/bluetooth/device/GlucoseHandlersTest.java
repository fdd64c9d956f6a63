/*
 * Runs four glucose-meter handlers over simulated GATT. Each test connects a FakeDevice and plays
 * hex notification frames. It then checks the mmol/L values the listener heard, in order, against
 * the uploaded bloodglucose records, in any order. Values are compared as exact Float objects, so
 * each handler's rounding must land on the expected float.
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
import cn.jalvovio.lib.model.BloodGlucoseBean;
import cn.jalvovio.stub.device.FakeDevice;

/** Glucose meters whose handlers talk GATT themselves: readings to the listener and the server. */
@RunWith(RobolectricTestRunner.class)
public class GlucoseHandlersTest extends GattHandlerFlow {

    /** The readings in mmol/L, in order on the listener, in any order on the server. */
    private void assertReadings(Float... mmol) {
        List<Float> heard = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            assertEquals(DataTypeEnum.DATA_BLOOD_GLUCOSE, types.get(i));
            heard.add(this.<BloodGlucoseBean>reading(i).getGlucose_value());
        }
        assertEquals(Arrays.asList(mmol), heard);
        List<Float> uploaded = new ArrayList<>();
        // The count passed to awaitRecords is the number of expected readings.
        for (JsonObject u : awaitRecords("bloodglucose", mmol.length)) {
            uploaded.add(u.get("glucose_value").getAsFloat());
        }
        Collections.sort(heard);
        Collections.sort(uploaded);
        assertEquals(heard, uploaded);
    }

    @Test
    public void carenovoAnswersItsHandshakeAndReadsLittleEndianValues() {
        String ch = sig("ffe1");
        FakeDevice dev = connectGatt(42, "Carenovo G1", "A0:00:00:00:42:01", null, sig("ffe0"), ch);
        send(dev, ch, "41 41 30 39 31 30 30 31 30 30 30 30 30 30 30 30 30 30 30 30");
        // The meter's handshake frame must be answered with exactly these bytes before any reading
        // is sent.
        assertEquals("41 41 30 41 31 30 30 43 38 30 30 31 32 44 33 43 34 42 35 41", text(dev.written(ch)));
        // 1200 and 1376 in steps of 0.005, one decimal
        send(dev, ch, "AA B0 04 00", "AA 60 05 00");
        // B0 04 read low byte first is 0x04B0 = 1200, and 1200 × 0.005 is 6.0. 60 05 is 1376,
        // which gives 6.88 and rounds to 6.9.
        assertReadings(6.0f, 6.9f);
    }

    @Test
    public void sinocareReadsOnlyResultFrames() {
        String ch = sig("ffe1");
        FakeDevice dev = connectGatt(27, "Sinocare WL-1", "A0:00:00:00:27:01", null, sig("ffe0"), ch);
        send(dev, ch, "53 4E 0E 00 02 04 00 18 05 01 0A 00 38 00", "53 4E 08 00 02 02 00 00 00 00 00 00 00",
                "53 4E 0E 00 02 04 00 18 05 01 0B 01 04 00");
        // The two bytes before the last are read high byte first and divided by 10: 00 38 is 56
        // (5.6) and 01 04 is 260 (26.0). The shorter middle frame is no result and adds nothing.
        assertReadings(5.6f, 26.0f);
    }

    @Test
    public void yianTakesOneResultPerRequestAndReportsMeterErrors() {
        String ch = sig("FFE1");
        FakeDevice dev = connectGatt(55, "JHBG-1", "A0:00:00:00:55:01", null, sig("FFE0"), ch);
        String result = "A5 1A 0D 06 00 18 05 01 0A 00 00 00 ";
        // a second result before the meter asks again is not taken
        send(dev, ch, result + "38", result + "40", "A5 1A 03 04 01", "A5 1A 03 02", result + "48", "A5 1A 03 08");
        assertTrue(statuses.contains(-1));
        // The phone's last write, made after the final frame, is checked byte for byte.
        assertEquals("A5 1A 03 80 10 93", text(dev.written(ch)));
        assertReadings(5.6f, 7.2f);
    }

    @Test
    public void yuwellReadsTheSigGlucoseMeasurement() {
        String ch = sig("2A18");
        FakeDevice dev = connectGatt(22, "Yuwell Glucose 1", "A0:00:00:00:22:01", null, sig("1808"), ch);
        // 56 and 72 × 10^-4 mol/L; the context frame between them is no measurement
        send(dev, ch, "06 01 00 E8 07 05 01 0A 00 00 38 C0 11", "02 01 00 01", "06 02 00 E8 07 05 01 0B 00 00 48 C0 11");
        assertReadings(5.6f, 7.2f);
    }
}
