/*
 * Connects body-fat scales through their vendor handlers, feeds them frames from a fake device and
 * checks the readings and uploads that result. The shared flow class supplies a fresh user of 175
 * cm and 35 years, the fetch and GATT-connect helpers and the ordered types and data lists.
 * reading(i) checks that entry i is a slimming reading and returns it, and assertFinal checks its
 * weight, its BMI and that a matching upload exists. Frames hold weights in fixed point, high byte
 * first, so 0x1B8A = 7050 reads as 70.50 kg and 0x02C1 = 705 as 70.5 kg.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.model.SlimmingBean;
import cn.jalvovio.stub.device.FakeDevice;
import cn.jalvovio.stub.server.OpenServerStub;

/** Body-fat scales on vendor SDKs: the reading, computed from the scale's frames and the user, and its upload. */
@RunWith(RobolectricTestRunner.class)
public class VendorSdkScaleTest extends VendorSdkFlow {

    private SlimmingBean reading(int i) {
        // types and data are filled together, so the type at i describes the bean at i.
        assertEquals(DataTypeEnum.DATA_SLIMMING, types.get(i));
        return (SlimmingBean) data.get(i);
    }

    /** Weight and BMI of a final reading, and its upload. */
    private void assertFinal(SlimmingBean bean, double weight, int uploads) {
        assertEquals(weight, bean.getWeight(), 0.001);
        // BMI is weight over the square of the user's 1.75 m: 70.5 / 3.0625 = 23.02.
        assertEquals(weight / (1.75 * 1.75), bean.getBmi(), 0.05);
        // An upload matches only if both weight and fat ratio equal the bean's exactly; uploads
        // counts all weight records of the test, earlier weighings included.
        assertTrue(awaitRecords("weight", uploads).stream().anyMatch(r -> r.get("weight").getAsDouble() == weight
                && r.get("fat_ratio").getAsFloat() == bean.getFat_ratio()));
    }

    @Test
    public void ubuntaScaleSendsTheVisitorAndReportsWeightThenBody() {
        String fff0 = "0000fff0-0000-1000-8000-00805f9b34fb";
        String notify = "0000fff1-0000-1000-8000-00805f9b34fb";
        String write = "0000fff2-0000-1000-8000-00805f9b34fb";
        FakeDevice dev = connectGatt(19, "cyrevo hs 01", "A0:00:00:00:19:01", user(1), fff0, notify, write);
        assertEquals(List.of(1, 2), statuses);
        assertArrayEquals(bytes(2, 0, 175, AGE), dev.written(write)); // male visitor, height, age
        // First byte 1 marks a weight frame and the second is 1 while settling, 0 when stable;
        // 0x1B58 = 7000 reads as 70.00.
        dev.notify(notify, bytes(9, 0, 0x1B, 0x8A));    // not a weight frame: dropped
        dev.notify(notify, bytes(1, 1, 0x1B, 0x58));    // still settling: 70.00
        // A stable frame gives two readings, type 1 with the weight and type 2 with the body
        // composition, after the type-0 live one.
        dev.notify(notify, bytes(1, 0, 0x1B, 0x8A));    // stable: 70.50, then the body composition
        assertEquals(3, data.size());
        assertEquals(0, reading(0).getOperationType());
        assertEquals(70.0, reading(0).getWeight(), 0.001);
        assertEquals(1, reading(1).getOperationType());
        assertEquals(70.5, reading(1).getWeight(), 0.001);
        SlimmingBean body = reading(2);
        assertEquals(2, body.getOperationType());
        assertTrue(body.getFat_ratio() > 5 && body.getFat_ratio() < 40);
        // Two uploads by now: the stable weight and the body reading.
        assertFinal(body, 70.5, 2);
        dev.drop();
        // A dropped link reports status 3.
        assertTrue(statuses.contains(3));
    }

    @Test
    public void briririoScaleAnswersTheScaleAndReportsWeightThenBody() {
        String uart = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
        String rx = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
        String tx = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
        FakeDevice dev = connectGatt(70, "JustFit 1", "A0:00:00:00:70:01", user(2), uart, rx, tx);
        assertArrayEquals(bytes(0x20, 1, 1), dev.written(rx));      // measure fat, unit jin
        dev.notify(tx, bytes(0x22));                                 // scale asks for the user
        assertArrayEquals(bytes(0x23, 1, 1, 175, AGE), dev.written(rx));
        // A 0x31 frame needs the weight and impedance bytes, so three bytes give no reading.
        dev.notify(tx, bytes(0x31, 0, 0x1B));                        // short: rejected
        dev.notify(tx, bytes(0x30, 0x1B, 0x58));                     // live 70.00 kg
        // 0x1B8A = 7050 gives 70.50 kg and 0x01F4 = 500 the impedance; the app answers with 0x32.
        dev.notify(tx, bytes(0x31, 0, 0x1B, 0x8A, 0x01, 0xF4));      // final 70.50 kg, 500 ohm
        assertArrayEquals(bytes(0x32), dev.written(rx));
        assertEquals(2, data.size());
        assertEquals(1, reading(0).getOperationType());
        // The 0x30 frame's 70.00 is reported as type 1 and uploaded; the final frame gives only
        // the type-2 body reading, two readings in all.
        assertFinal(reading(0), 70.0, 1);
        SlimmingBean body = reading(1);
        assertEquals(2, body.getOperationType());
        assertTrue(body.getFat_ratio() > 5 && body.getFat_ratio() < 50);
        assertTrue(body.getMuscle() > 20 && body.getMuscle() < 70.5);
        assertFinal(body, 70.5, 2);
    }

    @Test
    public void myBodyScaleWritesTheProfileAndReportsTheResult() {
        String service = "f433bd80-75b8-11e2-97d9-0002a5d5c51b";
        String result = "1a2ea400-75b9-11e2-be05-0002a5d5c51b";
        String userChar = "29f11080-75b9-11e2-8bf6-0002a5d5c51b";
        FakeDevice dev = new FakeDevice(app, "VScale", "A0:00:00:00:67:01").service(service, result, userChar);
        fetch(67, "A0:00:00:00:67:01", user(1));
        idle(2000);
        dev.connect();
        idle(600);
        assertEquals(List.of(1, 2), statuses);
        dev.notify(result, bytes(0x12, 0, 0, 0x02, 0xC1));          // live weight 70.5 (logged only)
        dev.notify(result, bytes(0x20, 0x01, 0, 0, 0x02, 0xC1));      // stable weight: the app sends the profile
        idle(0); // the SDK reports by broadcast
        assertArrayEquals(bytes(0x10, 0, 0, 25, 175), dev.written(userChar));
        // After the 0x20, 0x02, 0x01, 0x01 head come tenths, high byte first: weight 0x02C1 = 705
        // gives 70.5, fat 0x00DC = 220 gives 22.0 %, moisture 0x0220 = 544 gives 54.4, bone 0x001E
        // = 30 gives 3.0, muscle 0x0163 = 355 gives 35.5; the last two bytes, 0x060E = 1550, are
        // the metabolism.
        byte[] full = bytes(0x20, 0x02, 0x01, 0x01, 0x02, 0xC1, 0x00, 0xDC, 0x02, 0x20,
                0x00, 0x1E, 0x01, 0x63, 0x08, 0x06, 0x0E);           // weight 70.5, fat 22.0 %, ...
        dev.notify(result, full);
        idle(0);
        // The live and stable frames give no reading of their own; only the full result does.
        assertEquals(1, data.size());
        SlimmingBean body = reading(0);
        assertEquals(2, body.getOperationType());
        assertEquals(22.0, body.getFat_ratio(), 0.001);
        assertEquals(54.4, body.getMoisture(), 0.001);
        assertEquals(3.0, body.getBone_mass(), 0.001);
        assertEquals(35.5, body.getMuscle(), 0.001);
        assertEquals(1550, body.getMetabolism(), 0.001);
        assertFinal(body, 70.5, 1);
        // the result closed the link; the same handler connects again for the next weighing
        fetch(67, "A0:00:00:00:67:01", user(1));
        idle(2000);
        dev.connect();
        idle(600);
        dev.notify(result, full);
        idle(0);
        // The second weighing adds a second reading on the same handler.
        assertEquals(2, data.size());
        // a disconnect lets go of the scale SDK's broadcasts and service
        close();
        // After close no receiver for the SDK's device-found broadcast and no bound service may
        // remain.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.landatia.sdk.ble.device_found")));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /** The scale's older handler, which no device type selects: a cut-short result frame is dropped, a second close is harmless. */
    @Test
    public void oldMyBodyHandlerDropsAShortResultAndClosesTwice() {
        // No assertions: the test passes as long as none of these calls throws.
        MyBodydkInfoCopy scale = new MyBodydkInfoCopy(app);
        scale.scanBluetooth(null, 0);
        scale.parseOldScaleData(bytes(0x20, 0x02, 0x01, 0x01, 0x02, 0xC1));
        scale.closeBluetoothGatt();
        scale.closeBluetoothGatt();
    }

    @Test
    public void yunkangbaoScaleIsRefusedByItsSdkAppKeyCheck() {
        FakeDevice dev = new FakeDevice(app, "QN-S1", "A0:00:00:00:68:01")
                .service("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb");
        // Clearing the log first means only this test's log lines are searched.
        ShadowLog.clear();
        fetch(68, "A0:00:00:00:68:01", user(1));
        dev.advertise();
        idle(10000);
        // The key check shows only in the log under tag YOLSdkInfo; the test looks for that exact
        // message.
        assertTrue(ShadowLog.getLogsForTag("YOLSdkInfo").stream().anyMatch(l -> l.msg.equals("执行结果校验:1")));
        // A refused check opens no GATT connection and yields no status, reading or upload.
        assertNull(dev.gatt());
        assertTrue(statuses.isEmpty());
        assertTrue(data.isEmpty());
        assertTrue(OpenServerStub.start().records(openId, "weight").isEmpty());
    }
}
