/*
 * Connects thermometer handlers to fake devices, drives their write-and-reply exchanges or their
 * advertisements, and checks the temperatures they report. assertReadings requires exactly the
 * given values, in order, all reported as DATA_TEMPERATURE, and looks up the first of them among
 * the server's records. Most tests then connect a second thermometer of the same kind on the same
 * handler to check that the handler serves it too.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jalvovio.core.lib.TestApp;
import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.model.TemperatureBean;
import cn.jalvovio.stub.device.FakeDevice;

/** Thermometers whose handlers talk GATT (or read advertisements) themselves: readings to the listener and the server. */
@RunWith(RobolectricTestRunner.class)
public class ThermometerHandlersTest extends GattHandlerFlow {

    private void assertReadings(float... celsius) {
        assertEquals(celsius.length, data.size());
        for (int i = 0; i < celsius.length; i++) {
            assertEquals(DataTypeEnum.DATA_TEMPERATURE, types.get(i));
            assertEquals(celsius[i], this.<TemperatureBean>reading(i).getTemperature(), 0.001);
        }
        // Only the first value is looked up among the uploads.
        assertEquals(celsius[0], awaitRecords("temperature", 1).get(0).get("temperature").getAsDouble(), 0.001);
    }

    @Test
    public void aigoStartsOnTheTimeReplyAndReadsTenthsOfADegree() {
        String ch = "00005501-d102-11e1-9b23-00025b00a5a5";
        FakeDevice dev = connectGatt(12, "aigo T1", "A0:00:00:00:12:01", null, "00005500-d102-11e1-9b23-00025b00a5a5", ch);
        // The handler writes this request first and waits for its reply.
        assertEquals("FF 13 02 09 FF FE", text(dev.written(ch)));
        send(dev, ch, "FF 13 00 FE");
        // Only after the FF 13 reply does the handler write its start request.
        assertEquals("FF 11 00 FE", text(dev.written(ch)));
        // started; not a temperature; 36.5 °C; 31.9 °C is shown as the floor of 32.0
        send(dev, ch, "FF 11 01 01 FE", "FF 01 00 FE", "FF 01 02 01 6D FE", "FF 01 02 01 3F FE");
        assertReadings(36.5f, 32.0f);
        // a second thermometer of the kind on the same handler: polled again after 10 s
        FakeDevice other = connectGatt(12, "aigo T1", "A0:00:00:00:12:02", null, "00005500-d102-11e1-9b23-00025b00a5a5", ch);
        TestApp.await(() -> text(other.written(ch)).equals("FF 01 00 FE"));
    }

    private void bitReversed(int type, String name, String mac) {
        String ch = sig("fff1");
        FakeDevice dev = connectGatt(type, name, mac, null, sig("fff0"), ch);
        // The read answer gives 36.5 and the notification that follows gives 37.2.
        answerRead(dev, ch, "8F BD");
        send(dev, ch, "8F EE");
        assertReadings(36.5f, 37.2f);
        // a second thermometer of the kind on the same handler: read at once, then every 10 s
        FakeDevice other = connectGatt(type, name, mac.replace(":01", ":02"), null, sig("fff0"), ch);
        answerRead(other, ch, "8F EE");
        other.answerReads(ch, hex("8F BD"));
        // Four readings: the second device's first read (37.2) and its repeated read (36.5, the
        // last).
        TestApp.await(() -> data.size() == 4);
        assertEquals(36.5f, this.<TemperatureBean>reading(3).getTemperature(), 0.001);
    }

    @Test
    public void guangjuDecodesItsBitReversedHundredths() {
        bitReversed(5, "TMP-01", "A0:00:00:00:05:01");
    }

    @Test
    public void hanyouDecodesItsBitReversedHundredths() {
        bitReversed(4, "yunguanjia 1", "A0:00:00:00:04:01");
    }

    @Test
    public void kidooReadsAdvertisementsWithoutConnecting() {
        String mac = "A0:00:00:00:39:01";
        FakeDevice dev = new FakeDevice(app, "KIDOO-1", mac);
        fetch(39, mac, null);
        // Status 1 is reported without any connection.
        assertTrue(statuses.contains(1));
        // Only the MAC given to fetch is read.
        new FakeDevice(app, "KIDOO-2", "A0:00:00:00:39:02").advertise(new byte[62]); // another thermometer nearby: not read
        byte[] record = new byte[62];
        // Bytes 29 and 30 hold the whole degrees and the hundredths: 36 and 50 give 36.5, and 37
        // and 20 give 37.2.
        record[29] = 36;
        record[30] = 50;
        dev.advertise(record);
        // A 31-byte record is skipped; only the 62-byte layout carries a temperature.
        dev.advertise(new byte[31]); // another record layout: not read
        record[29] = 37;
        record[30] = 20;
        dev.advertise(record);
        assertReadings(36.5f, 37.2f);
    }
}
