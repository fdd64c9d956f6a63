/*
 * Drives the KangTai blood pressure monitor and oximeter handlers through a fake classic-Bluetooth
 * device and checks what they report. connectSerial starts a fetch, lets the fake answer discovery
 * and waits for status 2 before a test pushes raw bytes, so no byte arrives before the link does.
 * Readings are checked twice: as beans on the listener lists (data, types) and as records the
 * server receives through awaitRecords. The tests also cover a link that drops in the middle of a
 * frame and a fresh fetch after it, the oximeter's averaged upload after the ACL-disconnect
 * broadcast, and disconnecting while Bluetooth is off.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;

import cn.jalvovio.core.lib.MiaoCoreApplication;
import cn.jalvovio.core.lib.TestApp;
import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.model.BloodPressureBean;
import cn.jalvovio.lib.model.Spo2Bean;
import cn.jalvovio.stub.device.FakeDevice;

/**
 * The KangTai classic-Bluetooth devices: found by discovery, linked over SPP, frames (0xAA, n, n bytes) assembled by
 * MtBuf; readings to the listener and the server.
 */
@RunWith(RobolectricTestRunner.class)
public class KangTaiHandlersTest extends GattHandlerFlow {

    /** The device answers the discovery fetchBLEConnect starts and accepts the serial link. */
    private FakeDevice connectSerial(int type, String name, String mac) {
        // The fake must exist before fetch and be discovered only after it, because the discovery
        // it answers is the one fetch starts.
        FakeDevice dev = new FakeDevice(app, name, mac);
        fetch(type, mac, null);
        dev.discovered();
        // Until status 2 arrives, bytes sent by the caller could reach no handler.
        TestApp.await(() -> statuses.contains(2));
        return dev;
    }

    @Test
    public void bloodPressureMonitorSendsFramesOverTheSerialLink() throws IOException {
        FakeDevice dev = connectSerial(30, "NIBP04", "C7:00:00:00:00:1E");
        // a stray byte, a reading, an oximeter-sized frame the monitor rejects, and a reading split in two
        dev.send(hex("01 AA 04 00 78 50 48 AA 02 62 48 AA 04 00"));
        // These three bytes complete the trailing AA 04 00 of the previous send, giving 130/85/66,
        // the second reading.
        dev.send(hex("82 55 42"));
        TestApp.await(() -> data.size() == 2);

        assertEquals(DataTypeEnum.DATA_BLOOD_PRESSURE, types.get(1));
        // AA 04 00 78 50 48 gives 0x78 = 120 systolic, 0x50 = 80 diastolic and 0x48 = 72 pulse.
        BloodPressureBean bp = reading(0);
        assertEquals(120, bp.getHigh_press());
        assertEquals(80, bp.getLow_press());
        assertEquals(72, bp.getHeart_rate());
        assertEquals(130, this.<BloodPressureBean>reading(1).getHigh_press());
        assertEquals(2, awaitRecords("bloodpress", 2).size());

        // the link drops in the middle of a frame; measuring again starts afresh
        dev.send(hex("AA 04 00"));
        dev.hangUp();
        TestApp.await(() -> statuses.contains(3));
        // Clears Robolectric's static shadow device state so the second fetch and discovery start
        // from nothing.
        ShadowBluetoothDevice.reset();
        fetch(30, "C7:00:00:00:00:1E", null);
        dev.discovered();
        // Waits for a 2 reported after the first 3, that is the reconnection, not the original
        // connect.
        TestApp.await(() -> statuses.lastIndexOf(2) > statuses.indexOf(3));
        // Reading 140 shows the AA 04 00 left over before the drop was discarded; kept, it would
        // have taken 0xAA as the systolic value.
        dev.send(hex("AA 04 00 8C 5A 3C"));
        TestApp.await(() -> data.size() == 3);
        assertEquals(140, this.<BloodPressureBean>reading(2).getHigh_press());
    }

    @Test
    public void oximeterUploadsTheAverageWhenTheLinkDrops() throws IOException {
        FakeDevice dev = connectSerial(61, "SpO208", "C7:00:00:00:00:3D");
        // The first frame gives 98 % and 72 bpm and the last 96 % and 75 bpm (0x60, 0x4B); the
        // four-byte frame between them is the monitor's size and is rejected.
        dev.send(hex("AA 02 62 48 AA 04 00 78 50 48 AA 02 60 4B"));
        TestApp.await(() -> data.size() == 2);
        assertEquals(DataTypeEnum.DATA_SPO2, types.get(1));
        assertEquals(96, this.<Spo2Bean>reading(1).getBlood_oxygen());
        assertEquals(75, this.<Spo2Bean>reading(1).getHeart_rate());

        dev.hangUp();
        TestApp.await(() -> statuses.contains(3));
        // the phone's stack reports the lost link
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev.device));
        TestApp.await(() -> statuses.contains(5));
        assertEquals(DataTypeEnum.SEND_DATA_SPO2, types.get(2));
        JsonObject up = awaitRecords("bloodoxygen", 1).get(0);
        // The upload is the mean of both readings: (98 + 96) / 2 = 97 and (72 + 75) / 2 = 73.5,
        // which comes out as 73.
        assertEquals(97, up.get("blood_oxygen").getAsInt());
        assertEquals(73, up.get("heart_rate").getAsInt());
    }

    @Test
    public void oximeterWaitingForBluetoothCanBeDisconnected() {
        // With the adapter off, the fetch cannot start a connection; disConnectAll must still
        // return without any status being reported.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        fetch(61, "C7:00:00:00:00:3E", null);
        MiaoCoreApplication.getMiaoHealthManager().disConnectAll();
        assertTrue(statuses.isEmpty());
    }
}
