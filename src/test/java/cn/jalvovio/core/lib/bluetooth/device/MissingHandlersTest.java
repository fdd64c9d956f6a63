/*
 * Each test connects a fake GATT device through connectGatt, given a handler type, a name, a MAC,
 * an optional user and the UUIDs of a service and its characteristics. It then pushes notification
 * frames with send and checks the decoded beans on the listener and the records uploaded to the
 * server. Every test mixes accepted frames with one the handler must drop, so assertTypes checks
 * both the count of reports and that all of them have the expected type. Values are traced from
 * the frame bytes in the comments below.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import cn.jalvovio.core.lib.MiaoCoreApplication;
import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.model.BloodGlucoseBean;
import cn.jalvovio.lib.model.BloodPressureBean;
import cn.jalvovio.lib.model.HeartBean;
import cn.jalvovio.lib.model.SportBean;
import cn.jalvovio.lib.model.TemperatureBean;
import cn.jalvovio.stub.device.FakeDevice;

/**
 * The GATT handlers issue 7 added: each device sends two readings and one frame the code rejects; the readings reach
 * the listener and the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingHandlersTest extends GattHandlerFlow {

    /**
     * The count must match exactly, and any report of another type fails, so a rejected frame that
     * leaked through shows up here.
     */
    private void assertTypes(DataTypeEnum type, int count) {
        assertEquals(count, data.size());
        for (DataTypeEnum t : types) {
            assertEquals(type, t);
        }
    }

    @Test
    public void kangkBloodPressureFollowsTheSigProfile() {
        String ch = sig("2a35");
        FakeDevice dev = connectGatt(11, "KK-BP", "B7:00:00:00:00:0B", null, sig("1810"), ch);
        // Declared once so the repeated indication is byte for byte the same as the one before it.
        String second = "1E 82 00 55 00 61 00 E8 07 05 01 0A 01 00 42 00 01 00 00";
        // the meter indicating the same measurement again is dropped
        send(dev, ch, "1E 78 00 50 00 5D 00 E8 07 05 01 0A 00 00 48 00 01 00 00", second, second);

        assertTypes(DataTypeEnum.DATA_BLOOD_PRESSURE, 2);
        BloodPressureBean bp = reading(1);
        // The values are low byte first: 82 00 = 130, 55 00 = 85, and 42 00 = 66 for the pulse.
        assertEquals(130, bp.getHigh_press());
        assertEquals(85, bp.getLow_press());
        assertEquals(66, bp.getHeart_rate());
        assertEquals(2, awaitRecords("bloodpress", 2).size());
    }

    @Test
    public void baijieGlucoseFollowsTheSigProfileAndDropsOutOfRangeValues() {
        String ch = sig("2A18");
        FakeDevice dev = connectGatt(56, "BJ-G", "B7:00:00:00:00:38", null, sig("1808"), ch);
        // 56 and 72 × 10^-4 mol/L; the last one reads 8000 mmol/L
        send(dev, ch, "06 01 00 E8 07 05 01 0A 00 00 38 C0 11", "06 02 00 E8 07 05 01 0B 00 00 48 C0 11",
                "06 03 00 E8 07 05 01 0C 00 00 50 F0 11");

        assertTypes(DataTypeEnum.DATA_BLOOD_GLUCOSE, 2);
        // The SFLOAT 0xC038 has exponent -4 and mantissa 56, so 56 × 10^-4 mol/L becomes 5.6
        // mmol/L; 0xC048 gives 7.2 the same way.
        assertEquals(5.6f, this.<BloodGlucoseBean>reading(0).getGlucose_value(), 0.001);
        assertEquals(7.2f, this.<BloodGlucoseBean>reading(1).getGlucose_value(), 0.001);
        // the two uploads run on their own threads and may reach the server in either order
        assertEquals(5.6, awaitRecords("bloodglucose", 2).stream().mapToDouble(r -> r.get("glucose_value").getAsDouble()).min().getAsDouble(), 0.001);
    }

    @Test
    public void baolaiteThermometerReadsTenthsOfADegree() {
        String ch = sig("FFE1");
        FakeDevice dev = connectGatt(20, "BLT-T", "B7:00:00:00:00:14", null, sig("FFE0"), ch);
        // Frames need the AA header: 01 6D = 365 tenths gives 36.5, 01 70 = 368 gives 36.8, and
        // the 55 frame is dropped.
        send(dev, ch, "AA 01 6D", "55 01 70", "AA 01 70");

        assertTypes(DataTypeEnum.DATA_TEMPERATURE, 2);
        assertEquals(36.5f, this.<TemperatureBean>reading(0).getTemperature(), 0.001);
        assertEquals(36.8f, this.<TemperatureBean>reading(1).getTemperature(), 0.001);
        assertEquals(36.5, awaitRecords("temperature", 1).get(0).get("temperature").getAsDouble(), 0.001);
    }

    @Test
    public void aigoBandReportsStepsCaloriesAndDistance() {
        String ch = "00005501-d102-11e1-9b23-00025b00a5a5";
        FakeDevice dev = connectGatt(8, "aigo band", "B7:00:00:00:00:08", null, "00005500-d102-11e1-9b23-00025b00a5a5", ch);
        // Values are high byte first: 07 D0 = 2000 steps, 00 64 = 100 calories, 03 E8 = 1000
        // distance; the short middle frame is rejected.
        send(dev, ch, "FF 01 06 03 E8 00 32 01 F4 FE", "FF 01 06 00 10 FE", "FF 01 06 07 D0 00 64 03 E8 FE");

        assertTypes(DataTypeEnum.DATA_SPORT, 2);
        SportBean sport = reading(1);
        assertEquals(2000, sport.getSteps());
        assertEquals(100, sport.getCalories(), 0.001);
        assertEquals(1000, sport.getDistance(), 0.001);
        assertEquals(2, awaitRecords("sport", 2).size());
    }

    @Test
    public void mioBandReadsEightAndSixteenBitHeartRates() {
        // Starts the manager's heartData from an empty JSONArray so the uploaded batch checked
        // below holds this test's two samples.
        ReflectionHelpers.setField(MiaoCoreApplication.getMiaoHealthManager(), "heartData", new JSONArray());
        String ch = sig("2a37");
        FakeDevice dev = connectGatt(14, "MIO FUSE", "B7:00:00:00:00:0E", null, sig("180d"), ch);
        // flags bit 0 announces a 16-bit value: the last frame lacks its high byte
        send(dev, ch, "00 48", "01 2C 01", "01 5A");

        assertTypes(DataTypeEnum.DATA_HEART, 2);
        // With flags 00 the value is one byte, 0x48 = 72; with flags 01 it is two bytes low first,
        // 2C 01 = 300.
        assertEquals(72, this.<HeartBean>reading(0).getHeart_rate());
        assertEquals(300, this.<HeartBean>reading(1).getHeart_rate());
        idle(61000); // heart samples go up as one batch a minute after the first
        List<JsonObject> up = awaitRecords("heart", 2);
        assertEquals(72, up.get(0).get("heart_rate").getAsInt());
        assertEquals(300, up.get(1).get("heart_rate").getAsInt());
    }

    @Test
    public void biolandGlucoseMeterStartsInTheGlucoseBranch() {
        String ch = sig("1002");
        // The Bioland meter exposes three characteristics; readings arrive on the third.
        FakeDevice dev = connectGatt(25, "Bioland-BGM", "B7:00:00:00:00:19", null, sig("1000"), sig("1001"), ch);
        // mg/dL in bytes 9-10, low byte first; the end packet carries no value
        send(dev, ch, "55 0E 03 18 05 01 0A 00 00 64 00 00 00 44", "55 06 04 00 00 5F",
                "55 0E 03 18 05 01 0B 00 00 7E 00 00 00 5F");

        assertTypes(DataTypeEnum.DATA_BLOOD_GLUCOSE, 2);
        // The meter sends mg/dL, divided by 18 and shown to one decimal: 0x64 = 100 gives 5.56,
        // reported as 5.6, and 0x7E = 126 gives 7.0.
        assertEquals(5.6f, this.<BloodGlucoseBean>reading(0).getGlucose_value(), 0.001);
        assertEquals(7.0f, this.<BloodGlucoseBean>reading(1).getGlucose_value(), 0.001);
        assertEquals(2, awaitRecords("bloodglucose", 2).size());
    }

    @Test
    public void biolandMeterNamingItselfABloodPressureMeterReportsEachResultOnce() {
        String ch = sig("1002");
        String mac = "B7:00:00:00:00:19";
        FakeDevice dev = connectGatt(25, "Bioland-BGM", mac, null, sig("1000"), sig("1001"), ch);
        // Three packets: one naming the meter a blood pressure meter, a 120/80/72 result, and the
        // end packet that reports it.
        send(dev, ch, "55 10 00 00 00 01 00 00 00 00", "55 0F 03 18 05 01 0A 00 78 00 50 48 00 A1", "55 06 04 00 00 5F");
        // the app asks again and that measurement fails: nothing is reported
        fetch(25, mac, null);
        // The end packet differs from the successful one only in its last byte; no second reading
        // may appear.
        send(dev, ch, "55 06 04 00 00 60");
        assertTypes(DataTypeEnum.DATA_BLOOD_PRESSURE, 1);
        assertEquals(120, this.<BloodPressureBean>reading(0).getHigh_press());
    }

    @Test
    public void biolandA666ReportsEachResultAtTheEndPacket() {
        String ch = sig("1002");
        FakeDevice dev = connectGatt(71, "Bioland-BPM", "B7:00:00:00:00:47", null, sig("1000"), sig("1001"), ch);
        send(dev, ch, "55 0F 03 18 05 01 0A 00 78 00 50 48 00 A1");
        // The A666 holds a result back until the end packet that follows it.
        assertTrue(data.isEmpty());
        // The AA-headed end packet is ignored; the second result, 130/85/66, is reported at its
        // own end packet.
        send(dev, ch, "55 06 04 00 00 5F", "AA 06 04 00 00 5F",
                "55 0F 03 18 05 01 0B 00 82 00 55 42 00 A1", "55 06 04 00 00 60");

        assertTypes(DataTypeEnum.DATA_BLOOD_PRESSURE, 2);
        assertEquals(120, this.<BloodPressureBean>reading(0).getHigh_press());
        assertEquals(66, this.<BloodPressureBean>reading(1).getHeart_rate());
        assertEquals(2, awaitRecords("bloodpress", 2).size());
    }
}
