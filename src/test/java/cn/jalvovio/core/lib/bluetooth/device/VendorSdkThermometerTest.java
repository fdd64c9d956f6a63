/*
 * Connects thermometers whose handlers run their own GATT connection and pass each notification to
 * a vendor parser, then checks the temperatures reported and uploaded. Each connects through the
 * shared connectGatt with no user options; the tests push notifications and compare what reached
 * the listener, in order, with what the app wrote back to the device. Temperatures travel as
 * hundredths of a degree, high byte first, so 0x0E42 = 3650 reads as 36.50 °C.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.model.TemperatureBean;
import cn.jalvovio.stub.device.FakeDevice;

/** Thermometers whose handler feeds its own GATT notifications to a vendor parser (LeYu, Briririo). */
@RunWith(RobolectricTestRunner.class)
public class VendorSdkThermometerTest extends VendorSdkFlow {

    private static final String FFF0 = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb";

    /**
     * Run for two device types sharing one frame format: 0xAA, a kind byte (1 live, 2 stored),
     * then the temperature.
     */
    private void leyu(int type, String name, String mac) {
        FakeDevice dev = connectGatt(type, name, mac, null, FFF0, FFF1);
        dev.notify(FFF1, bytes(0xAA, 0x03, 0x0E, 0x42)); // unknown kind: dropped
        // The leading 0x00 before the 0xAA header must be skipped and the partial frame kept until
        // the next notification completes it.
        dev.notify(FFF1, bytes(0x00, 0xAA, 0x01));        // live 36.50 °C, split over two notifications
        dev.notify(FFF1, bytes(0x0E, 0x42));
        dev.notify(FFF1, bytes(0xAA, 0x02, 0x0E, 0x6A)); // stored 36.90 °C
        // Kind 3 gives nothing, leaving two readings: the live 36.50 and the stored 0x0E6A = 3690,
        // 36.90.
        assertEquals(2, data.size());
        assertEquals(DataTypeEnum.DATA_TEMPERATURE, types.get(0));
        assertEquals(36.5f, ((TemperatureBean) data.get(0)).getTemperature(), 0.001);
        assertEquals(36.9f, ((TemperatureBean) data.get(1)).getTemperature(), 0.001);
        assertEquals(36.5, awaitRecords("temperature", 1).get(0).get("temperature").getAsDouble(), 0.001);
        // a second thermometer of the kind, on the same handler
        FakeDevice other = connectGatt(type, name, mac.replace(":01", ":02"), null, FFF0, FFF1);
        other.notify(FFF1, bytes(0xAA, 0x02, 0x0E, 0x6A));
        // The second device's stored frame reaches the same listener, making three readings.
        assertEquals(3, data.size());
    }

    @Test
    public void leyuChildThermometer() {
        leyu(57, "MN58-01", "A0:00:00:00:57:01");
    }

    @Test
    public void leyu2Thermometer() {
        leyu(72, "LEYU T2", "A0:00:00:00:72:01");
    }

    @Test
    public void briririoThermometerAnswersEachFrameAndReportsLiveReadings() {
        String uart = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
        String rx = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
        String tx = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
        FakeDevice dev = connectGatt(69, "Briririo T", "A0:00:00:00:69:01", null, uart, rx, tx);
        dev.notify(tx, bytes(0xA0));                                   // connect: the app sends its clock
        Calendar now = Calendar.getInstance();
        // Byte 1 of the clock written back is the year less 2000, byte 2 Calendar's zero-based
        // month plus one.
        assertEquals(now.get(Calendar.YEAR) - 2000, dev.written(rx)[1]);
        assertEquals(now.get(Calendar.MONTH) + 1, dev.written(rx)[2]);
        dev.notify(tx, bytes(0xA1, 0x0E));                             // short: rejected
        dev.notify(tx, bytes(0xA1, 0x0E, 0x42));                       // 36.50 °C
        // Each live frame is answered with 0xB1.
        assertArrayEquals(bytes(0xB1), dev.written(rx));
        dev.notify(tx, bytes(0xA2, 1, 24, 1, 2, 3, 4, 0x0E, 0x10));    // a stored reading: answered, not reported
        // The stored frame is answered with 0xB2, 1 but not reported, so the readings are the live
        // 36.50 and 0x0E7E = 3710, 37.10.
        assertArrayEquals(bytes(0xB2, 1), dev.written(rx));
        dev.notify(tx, bytes(0xA1, 0x0E, 0x7E));                       // 37.10 °C
        assertEquals(2, data.size());
        assertEquals(36.5f, ((TemperatureBean) data.get(0)).getTemperature(), 0.001);
        assertEquals(37.1f, ((TemperatureBean) data.get(1)).getTemperature(), 0.001);
        assertEquals(36.5, awaitRecords("temperature", 1).get(0).get("temperature").getAsDouble(), 0.001);
    }
}
