/*
 * Connects scale handlers that talk GATT themselves, answering the requests they write and the
 * reads they make, and checks the SlimmingBean readings and the weight records uploaded to the
 * server. slimming and assertUploads print every field with Locale.ROOT into one fixed string, so
 * a single assert covers the whole reading. assertUploads sorts the records because uploads reach
 * the server in any order, which means its expected strings must be given in ascending order.
 * Weights and composition values are traced from the frame bytes in the comments below.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import cn.jalvovio.core.lib.MiaoCoreApplication;
import cn.jalvovio.core.lib.TestApp;
import cn.jalvovio.core.lib.request.CacheUrlStore;
import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.model.SlimmingBean;
import cn.jalvovio.stub.device.FakeDevice;

/** Scales whose handlers talk GATT themselves: weighings and body composition to the listener and the server. */
@RunWith(RobolectricTestRunner.class)
public class ScaleHandlersTest extends GattHandlerFlow {

    /** Reading i as "operationType weight muscle bone moisture fat_ratio metabolism"; the app's default height is 180 cm. */
    private String slimming(int i) {
        assertEquals(DataTypeEnum.DATA_SLIMMING, types.get(i));
        SlimmingBean s = reading(i);
        // Locale.ROOT keeps a dot as the decimal mark, which the German-locale test depends on.
        return String.format(Locale.ROOT, "%d %.2f %.2f %.2f %.2f %.2f %.0f", s.getOperationType(), s.getWeight(), s.getMuscle(),
                s.getBone_mass(), s.getMoisture(), s.getFat_ratio(), s.getMetabolism());
    }

    /** The server's weight records as "weight muscle bone moisture fat_ratio metabolism", in any order. */
    private void assertUploads(String... expected) {
        List<String> got = new ArrayList<>();
        for (JsonObject u : awaitRecords("weight", expected.length)) {
            got.add(String.format(Locale.ROOT, "%.2f %.2f %.2f %.2f %.2f %.0f", u.get("weight").getAsDouble(), u.get("muscle").getAsDouble(),
                    u.get("bone_mass").getAsDouble(), u.get("moisture").getAsDouble(), u.get("fat_ratio").getAsDouble(),
                    u.get("metabolism").getAsDouble()));
        }
        // Sorting makes the comparison independent of upload order; the expected strings must
        // already be sorted.
        Collections.sort(got);
        assertEquals(Arrays.asList(expected), got);
    }

    @Test
    public void bodyMiniIsPolledForWeightThenBodyFat() {
        String read = sig("bca1");
        String write = sig("bca2");
        FakeDevice dev = connectGatt(18, "BodyMini 1", "A0:00:00:00:18:01", null, sig("bca0"), read, write);
        // The first request the handler writes after connecting.
        assertEquals("BC 01 81 03 31 19 AA D4 C6 C8 D4", text(dev.written(write)));
        // Groups 00 00 46 32 read as sign, hundreds, units and hundredths: 70 and 50 give 70.50
        // kg.
        answerRead(dev, read, "BC 01 02 00 00 00 46 32 D4 C6 C8 D4");
        // After the weight answer, the handler writes its next request, for body composition.
        assertEquals("BC 01 82 00 D4 C6 C8 D4 00 00 00", text(dev.written(write)));
        dev.answerReads(read, hex("BC 01 05 00 D4 C6 C8 D4")); // no packet type of the scale
        idle(1500);
        StringBuilder fat = new StringBuilder("BC 01 03 00");
        // 61 groups of four bytes follow the four-byte header.
        for (int g = 0; g < 61; g++) {
            // groups: sign, hundreds, units, hundredths; muscle 3, bone 9, water 12, visceral fat 18, bmr 28
            fat.append(g == 3 ? " 00 00 2D 32" : g == 9 ? " 00 00 02 1E" : g == 12 ? " 00 00 37 0A"
                    : g == 18 ? " 00 00 08 00" : g == 28 ? " 00 0F 0A 00" : " 00 00 00 00");
        }
        dev.answerReads(read, hex(fat + " D4 C6 C8 D4"));
        idle(1500);
        assertEquals(2, data.size());
        assertEquals("1 70.50 0.00 0.00 0.00 0.00 0", slimming(0));
        // BMI is 70.5 / 1.8² = 21.76 at the default height of 180 cm.
        assertEquals(21.76f, this.<SlimmingBean>reading(0).getBmi(), 0.01);
        // Each value is assembled from its groups: muscle 45.50, bone 2.30, water 55.10, visceral
        // fat 8.00 as fat_ratio, and 15 hundreds plus 10 units give a BMR of 1510.
        assertEquals("2 70.50 45.50 2.30 55.10 8.00 1510", slimming(1));
        assertUploads("70.50 0.00 0.00 0.00 0.00 0", "70.50 45.50 2.30 55.10 8.00 1510");
    }

    @Test
    public void icomonSetsTheScaleUpAndGathersBodyComposition() {
        String write = sig("ffb1");
        String weighing = sig("ffb2");
        String composition = "D618D002-6000-1000-8000-000000000000";
        FakeDevice dev = new FakeDevice(app, "icomon S1", "A0:00:00:00:16:01").service(sig("ffb0"), write, weighing)
                .service("D618D000-6000-1000-8000-000000000000", composition);
        // The handler finds the scale by scan, so the fake advertises before it connects.
        fetch(16, "A0:00:00:00:16:01", null);
        dev.advertise();
        dev.connect();
        idle(1500);
        // unit, user, profile (sex 0, age 20, 180 cm), date, then time: the last one written
        TestApp.await(() -> dev.written(write) != null && text(dev.written(write)).startsWith("AC 02 FC"));
        // the stored last weighing is not reported; the end of this weighing is
        send(dev, weighing, "02 00 02 D0 00 00 CE 00", "02 01 02 C1 00 00 CA 00");
        // 02 01 02 C1 is the final weighing: 0x02C1 = 705 gives 70.5 kg.
        send(dev, composition, "02 03 FE 00 02 C1 CB 00", "02 03 FE 05 01 90 CB 00", "02 03 FE 06 05 E6 CB 00",
                "02 03 FE 07 00 17 CB 00", "02 03 FE 08 02 27 CB 00");
        // The five composition frames alone produce no reading; only the weighing has been
        // reported.
        assertEquals(1, data.size());
        send(dev, composition, "02 03 FE 02 00 50 CB 00");
        // The frame with id 02 completes the composition and triggers the second reading.
        assertEquals(2, data.size());
        assertEquals("1 70.50 0.00 0.00 0.00 0.00 0", slimming(0));
        assertEquals("2 70.50 28.20 2.30 55.10 8.00 1510", slimming(1));
        assertEquals(21.76f, this.<SlimmingBean>reading(1).getBmi(), 0.01);
        assertUploads("70.50 0.00 0.00 0.00 0.00 0", "70.50 28.20 2.30 55.10 8.00 1510");
        // the next weighing starts afresh: its first composition frame is no result
        send(dev, weighing, "02 01 02 C6 00 00 CA 00");
        send(dev, composition, "02 03 FE 00 02 C6 CB 00");
        // 0x02C6 gives 71.0 kg, reported as the third reading; the composition frame after it adds
        // nothing.
        assertEquals(3, data.size());
    }

    @Test
    public void icomonSendsAChildsProfile() {
        HashMap<String, Object> child = user(1);
        child.put("birthday", (Calendar.getInstance().get(Calendar.YEAR) - 10) + "-03-07");
        // Cleared so only log lines from this connection can match below.
        ShadowLog.clear();
        connectGatt(16, "icomon S1", "A0:00:00:00:16:02", child, sig("ffb0"), sig("ffb1"), sig("ffb2"));
        // male, 10 years, 175 cm
        TestApp.await(() -> ShadowLog.getLogsForTag("IcomonInfo").stream().anyMatch(l -> l.msg.contains("AC 02 FB 01 0A AF")));
    }

    @Test
    public void miScaleReportsSettlingAndStableWeighings() {
        String ch = sig("2a9d");
        // Empties the URL cache so the zero count at the end reflects this test alone.
        MiaoCoreApplication.deleteAllCacheUrls();
        FakeDevice dev = connectGatt(10, "MI_SCALE", "A0:00:00:00:10:01", null, sig("181d"), ch);
        // 14004 × 0.005 kg stable; still settling; 14400 × 0.005 stable
        send(dev, ch, "22 B4 36", "02 A0 36", "32 40 38");
        assertEquals(3, data.size());
        assertEquals("1 70.00 0.00 0.00 0.00 0.00 0", slimming(0));
        assertEquals("0 69.90 0.00 0.00 0.00 0.00 0", slimming(1));
        // 14004 × 0.005 = 70.02 is reported as 70.00, and 13984 × 0.005 = 69.92 as 69.90, so
        // weights come out to one decimal.
        assertEquals("1 72.00 0.00 0.00 0.00 0.00 0", slimming(2));
        assertUploads("70.00 0.00 0.00 0.00 0.00 0", "72.00 0.00 0.00 0.00 0.00 0");
        assertEquals(0, CacheUrlStore.getInstance().getCacheFiles().size()); // the settling weight is not sent
    }

    @Test
    public void miScaleWeighsUnderACommaDecimalLocale() {
        Locale locale = Locale.getDefault();
        // Restored in the finally block so other tests keep the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            String ch = sig("2a9d");
            send(connectGatt(10, "MI_SCALE", "A0:00:00:00:10:02", null, sig("181d"), ch), ch, "22 B4 36");
            assertEquals("1 70.00 0.00 0.00 0.00 0.00 0", slimming(0));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
