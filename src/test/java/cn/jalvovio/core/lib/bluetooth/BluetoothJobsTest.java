/*
 * Drives the SDK's Bluetooth paths through MiaoHealth and BleManager, using simulated peripherals
 * and Robolectric's adapter shadows. setUp() prepares the host app, switches Bluetooth on and
 * inits the SDK before each test. The shared listener records status codes, messages and data
 * types as strings in events and keeps the beans in beans, so assertions compare exact event
 * sequences. Time advances only when idle() moves the main looper forward, which is why scans,
 * connects and timeouts are followed by explicit idles. Upload checks register the user first and
 * compare the stub's record count before and after.
 */
package cn.jalvovio.core.lib.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import cn.jalvovio.core.lib.MiaoBleManager;
import cn.jalvovio.core.lib.MiaoCoreApplication;
import cn.jalvovio.core.lib.TestApp;
import cn.jalvovio.core.lib.codec.ClientDeviceInfo;
import cn.jalvovio.core.lib.codec.HashIndex;
import cn.jalvovio.lib.MiaoHealth;
import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.listeners.MiaoConnectBleListener;
import cn.jalvovio.lib.listeners.MiaoRegisterListener;
import cn.jalvovio.lib.listeners.MiaoScanBleListener;
import cn.jalvovio.lib.model.BloodPressureBean;
import cn.jalvovio.lib.model.DataBean;
import cn.jalvovio.lib.model.Spo2Bean;
import cn.jalvovio.stub.device.FakeDevice;
import cn.jalvovio.stub.server.OpenServerStub;

/** Scan, connect, status, readings and their upload, as an app drives them through MiaoHealth. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    private static final String BP_SERVICE = "00001810-0000-1000-8000-00805f9b34fb";
    private static final String BP_CHAR = "00002a35-0000-1000-8000-00805f9b34fb";
    /**
     * The user whose openId keys the records read back by records().
     */
    private static final String USER = "ble-user";
    /** Blood pressure measurement: flags, systolic 120, diastolic 80, mean 93, time stamp, pulse 72. */
    private static final byte[] BP_FRAME = {0x1E, 120, 0, 80, 0, 93, 0, (byte) 0xE8, 0x07, 5, 1, 8, 30, 0, 72, 0};

    private Application app;
    private MiaoHealth health;
    /**
     * Grows across every connect within one test. JUnit creates a new instance per test, so it
     * starts empty each time.
     */
    private final List<String> events = new ArrayList<>();
    private final List<DataBean> beans = new ArrayList<>();
    /**
     * Each finished scan adds one list of name/mac maps.
     */
    private final List<ArrayList<HashMap<String, String>>> scans = new ArrayList<>();

    private final MiaoConnectBleListener listener = new MiaoConnectBleListener() {
        public void onBleDataErr() {
            events.add("err");
        }

        public void onBleStatusChange(int statusTag, String msg) {
            events.add("status " + statusTag);
        }

        public void onBleDeviceMsg(int msgTag, String msg) {
            events.add("msg " + msgTag);
        }

        public <T extends DataBean> void onBleDataResponse(DataTypeEnum type, T bean) {
            events.add(type.name());
            beans.add(bean);
        }
    };
    private final MiaoScanBleListener scanListener = scans::add;

    @Before
    public void setUp() {
        app = TestApp.prepare();
        FakeDevice.bluetoothOn(app);
        MiaoCoreApplication.init(app, TestApp.APP_ID, TestApp.SECRET);
        health = MiaoCoreApplication.getMiaoHealthManager();
    }

    /**
     * The driver code as the catalogue hands it out: ClientDeviceInfo.md5 of "MiaoHealth_" plus
     * the connect type, so code(23) selects the blood-pressure driver.
     */
    private static String code(int id) {
        return ClientDeviceInfo.md5("MiaoHealth_" + id);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sets the shadow adapter state and broadcasts the change. The broadcast is what lets a
     * deferred scan start, as the scan test checks.
     */
    private void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle(0);
    }

    /**
     * Counts the live LE scan callbacks on the shadow adapter; 0 means no scan is running.
     */
    private static int leScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size();
    }

    /** Registers the test user, so uploads carry a token, and returns its records of this kind. */
    private List<JsonObject> register(String kind) {
        // A one-element array, so the anonymous listener can set the flag.
        boolean[] ok = new boolean[1];
        health.registerUserIdentity(USER, new MiaoRegisterListener() {
            public void onSuccess() {
                ok[0] = true;
            }

            public void onError(int code, String msg) {
            }
        });
        TestApp.await(() -> ok[0]);
        // Returns the records already stored, so callers can compare counts after an upload.
        return records(kind);
    }

    private static List<JsonObject> records(String kind) {
        OpenServerStub server = OpenServerStub.start();
        return server.records(server.openId(TestApp.APP_ID, USER), kind);
    }

    private FakeDevice bloodPressureMeter(String mac) {
        // The advertised name decides whether the SDK accepts the device. The connect request is
        // started before the device advertises, and idle(0) lets it begin.
        FakeDevice dev = new FakeDevice(app, "Yuwell BloodPressure", mac).service(BP_SERVICE, BP_CHAR);
        health.fetchBLEConnect(code(23), "BP-23", mac, null, listener);
        idle(0);
        return dev;
    }

    private void connect(FakeDevice dev) {
        // Advertise, then accept the link, then allow 1500 ms before the test sends readings.
        dev.advertise();
        dev.connect();
        idle(1500);
    }

    @Test
    public void scanWaitsForBluetoothListsOnlyAcceptedNamesAndStops() {
        // With Bluetooth off, the scan starts an enable request and runs no LE scan.
        setBluetooth(false);
        health.scanBLEDevice(code(23), "", 3000, scanListener);
        idle(0);
        assertEquals(0, leScans());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());

        // Turning Bluetooth on starts the deferred scan straight away.
        setBluetooth(true);
        assertEquals(1, leScans());
        FakeDevice meter = new FakeDevice(app, "Yuwell BloodPressure", "00:11:22:33:44:01");
        // The scale's name is not accepted, so only the meter appears in the 3000 ms result, and
        // the scan has stopped once the window ends.
        new FakeDevice(app, "Some Scale", "00:11:22:33:44:02").advertise();
        meter.advertise();
        idle(3000);
        assertEquals(1, scans.size());
        HashMap<String, String> found = new HashMap<>();
        found.put("name", "Yuwell BloodPressure");
        found.put("mac", "00:11:22:33:44:01");
        assertEquals(List.of(found), scans.get(0));
        assertEquals(0, leScans());

        // Stopping at once means no result is reported, even though the meter advertises during
        // the window.
        health.scanBLEDevice(code(23), "", 3000, scanListener);
        health.stopScanBLEDevice();
        meter.advertise();
        idle(3000);
        assertEquals(0, leScans());
        assertEquals(1, scans.size());
    }

    @Test
    public void connectMeasureUploadDropAndClose() {
        int uploaded = register("bloodpress").size();
        FakeDevice dev = bloodPressureMeter("00:11:22:33:44:23");
        // checkDeviceConnect returns 0xA while the connect is pending and -2 for a code with no
        // session. It returns 1 once connected and 5 after the link drops.
        assertEquals(0xA, health.checkDeviceConnect(code(23)));
        assertEquals(-2, health.checkDeviceConnect(code(50)));
        connect(dev);
        assertEquals(List.of("status 2", "status 1"), events);
        assertEquals(1, health.checkDeviceConnect(code(23)));

        // The same frame sent twice yields a single DATA_BLOOD_PRESSURE event, so an identical
        // repeated reading is not reported again.
        dev.notify(BP_CHAR, BP_FRAME);
        dev.notify(BP_CHAR, BP_FRAME);
        assertEquals(List.of("status 2", "status 1", "DATA_BLOOD_PRESSURE"), events);
        BloodPressureBean bp = (BloodPressureBean) beans.get(0);
        assertEquals(List.of(120, 80, 72), List.of(bp.getHigh_press(), bp.getLow_press(), bp.getHeart_rate()));
        // The upload is asynchronous; the new record lands at index uploaded, after those already
        // stored.
        TestApp.await(() -> records("bloodpress").size() == uploaded + 1);
        JsonObject record = records("bloodpress").get(uploaded);
        assertEquals(120, record.get("high_press").getAsInt());
        assertEquals(80, record.get("low_press").getAsInt());
        assertEquals("00:11:22:33:44:23", record.get("device_no").getAsString());

        dev.drop();
        assertEquals(List.of("status 3", "status 5"), events.subList(3, 5));
        assertEquals(5, health.checkDeviceConnect(code(23)));

        // Reconnecting the same meter, then disConnectAll closes its GATT.
        dev = bloodPressureMeter("00:11:22:33:44:23");
        connect(dev);
        health.disConnectAll();
        assertTrue(shadowOf(dev.gatt()).isClosed());
    }

    @Test
    public void failedConnectsReportStatus3AndARetryConnects() {
        // Nothing advertises at this meter's address for 10 s, so the connect times out with
        // status 3 and its scan stops. Another meter with the same name is ignored and never gets
        // a GATT.
        FakeDevice dev = bloodPressureMeter("00:11:22:33:44:25");
        FakeDevice other = new FakeDevice(app, "Yuwell BloodPressure", "00:11:22:33:44:26");
        other.advertise();
        idle(10000);
        assertEquals(List.of("status 3"), events);
        assertEquals(0, leScans());
        assertNull(other.gatt());

        health.fetchBLEConnect(code(23), "BP-23", "00:11:22:33:44:25", null, listener);
        dev.advertise();
        // Status 133 while disconnected plays a failed connection: another status 3, and the GATT
        // is closed.
        shadowOf(dev.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of("status 3", "status 3"), events);
        assertTrue(shadowOf(dev.gatt()).isClosed());

        // This retry runs no LE scan, yet accepting the link still delivers status 2, then 1, then
        // the reading.
        health.fetchBLEConnect(code(23), "BP-23", "00:11:22:33:44:25", null, listener);
        assertEquals(0, leScans());
        dev.connect();
        idle(1500);
        dev.notify(BP_CHAR, BP_FRAME);
        assertEquals(List.of("status 2", "status 1", "DATA_BLOOD_PRESSURE"), events.subList(2, 5));
        health.disConnectAll();
    }

    @Test
    public void gattReadsAndWritesReportTheirTypeAndNeedALink() {
        FakeDevice dev = bloodPressureMeter("00:11:22:33:44:27");
        connect(dev);
        List<String> seen = new ArrayList<>();
        // Records each observer event as what:UUID_TYPE.
        Observer observer = (o, arg) -> seen.add(((HashMap<?, ?>) arg).get("what") + ":" + ((HashMap<?, ?>) arg).get("UUID_TYPE"));
        BleManager ble = BleManager.getInstance();
        ble.addObserver(observer);
        try {
            shadowOf(dev.gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
            ble.writeDataToCharacteristic(new byte[]{9}); // refused: reports nothing, the next request still runs
            shadowOf(dev.gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
            dev.answerReads(BP_CHAR, new byte[]{3});
            ble.readDataFromCharacteristic();
            ble.readDataFromDescriptor();
            ble.writeDataToCharacteristic(new byte[]{1, 2});
            assertArrayEquals(new byte[]{1, 2}, dev.written(BP_CHAR));
            ble.writeDataToDescriptor(new byte[]{1, 0});
            assertArrayEquals(new byte[]{1, 0}, dev.subscription(BP_CHAR));
            // Each accepted request reports what 6 with its own type: 1 for the characteristic
            // read, 3 for the descriptor read, 0 for the characteristic write and 2 for the
            // descriptor write. The refused write adds nothing.
            assertEquals(List.of("6:1", "6:3", "6:0", "6:2"), seen);

            // After the disconnect and a further write, the observer gets 3 and then 5 with no
            // type, and the listener gets status 3 and then 5.
            shadowOf(dev.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            ble.writeDataToCharacteristic(new byte[]{4});
            assertEquals(List.of("3:null", "5:null"), seen.subList(4, 6));
            assertEquals(List.of("status 3", "status 5"), events.subList(events.size() - 2, events.size()));
        } finally {
            // BleManager is a singleton, so the observer must be removed or it would keep
            // recording in later tests.
            ble.deleteObserver(observer);
        }
    }

    @Test
    public void spo2SessionSendsItsAverageOnDisconnect() {
        int uploaded = register("bloodoxygen").size();
        FakeDevice dev = new FakeDevice(app, "BLT-O2", "00:11:22:33:44:50")
                .service("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb");
        health.fetchBLEConnect(code(50), "OX-50", "00:11:22:33:44:50", null, listener);
        idle(0);
        dev.advertise();
        dev.connect();
        idle(1500);
        // Three SpO2/pulse pairs. Each frame has fixed bytes 0 to 2, with the values at bytes 16
        // and 17.
        int[][] readings = {{96, 70}, {98, 72}, {99, 77}};
        for (int[] reading : readings) {
            byte[] frame = new byte[24];
            frame[0] = (byte) 0xAA;
            frame[1] = 0x4C;
            frame[2] = 0x41;
            frame[16] = (byte) reading[0];
            frame[17] = (byte) reading[1];
            dev.notify("0000ffe1-0000-1000-8000-00805f9b34fb", frame);
        }
        assertEquals(List.of("DATA_SPO2", "DATA_SPO2", "DATA_SPO2"), events.subList(2, 5));
        // Each frame is reported live; the second bean carries 98.
        assertEquals(98, ((Spo2Bean) beans.get(1)).getBlood_oxygen());

        // On drop the session average is sent between status 3 and 5 and then uploaded: SpO2
        // (96+98+99)/3 = 293/3 = 97, and pulse (70+72+77)/3 = 219/3 = 73.
        dev.drop();
        assertEquals(List.of("status 3", "SEND_DATA_SPO2", "status 5"), events.subList(5, 8));
        assertEquals(97, ((Spo2Bean) beans.get(3)).getBlood_oxygen());
        TestApp.await(() -> records("bloodoxygen").size() == uploaded + 1);
        JsonObject record = records("bloodoxygen").get(uploaded);
        assertEquals(97, record.get("blood_oxygen").getAsInt());
        assertEquals(73, record.get("heart_rate").getAsInt());
    }

    @Test
    public void unknownCodeAndNonBluetoothTypesLeaveBluetoothAlone() {
        setBluetooth(false);
        MiaoBleManager ble = MiaoBleManager.getInstance(app);
        // An unknown code returns -1 and starts nothing.
        assertEquals(-1, ble.scanBluetooth(HashIndex.getIndex("no such device"), 1000, scanListener));
        // KANGK_SIM (6) is read through an API, scan type 5
        assertEquals(5, ble.scanBluetooth(HashIndex.getIndex(code(6)), 1000, scanListener));
        assertEquals(5, ble.connectDevice(HashIndex.getIndex(code(6)), "00:11:22:33:44:06", null, listener));
        BleManager.getInstance().connectDevice("00:11:22:33:44:06"); // no handler is held: nothing happens
        idle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, leScans());
        assertTrue(scans.isEmpty() && events.isEmpty());
    }

    @Test
    public void legacyInitAsksToEnableBluetoothThenScansAndConnects() {
        // BleManager's older entry points: init with an Activity asks for Bluetooth through
        // startActivityForResult.
        setBluetooth(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<HashMap<String, Object>> seen = new ArrayList<>();
        BleManager ble = BleManager.getInstance();
        Observer observer = (o, arg) -> seen.add((HashMap<String, Object>) arg);
        ble.addObserver(observer);
        try {
            assertTrue(ble.init(activity));
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                    shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
            // initDevice(23) selects the blood-pressure handler and returns 1.
            assertEquals(1, ble.initDevice(23));
            setBluetooth(true);

            FakeDevice dev = new FakeDevice(app, "Yuwell BloodPressure", "00:11:22:33:44:24").service(BP_SERVICE, BP_CHAR);
            ble.scanBluetooth(2000);
            dev.advertise();
            idle(2000);
            ble.connectDevice(dev.device.getAddress());
            dev.advertise();
            dev.connect();
            idle(1500);
            dev.notify(BP_CHAR, BP_FRAME);
            List<Object> whats = new ArrayList<>();
            for (HashMap<String, Object> event : seen) {
                whats.add(event.get("what"));
            }
            // Observer events begin with 7, then 4, and include 1 and 2 later. The what-4 event's
            // result is keyed by "name:mac", and the last event's dataValue holds the reading with
            // gaoya 120.
            assertEquals(List.of(7, 4), whats.subList(0, 2));
            assertTrue(whats.containsAll(List.of(1, 2)));
            assertTrue(((HashMap<?, ?>) seen.get(1).get("result")).containsKey("Yuwell BloodPressure:00:11:22:33:44:24"));
            assertTrue(((String) seen.get(seen.size() - 1).get("dataValue")).contains("\"gaoya\":120"));
        } finally {
            ble.deleteObserver(observer);
        }
    }
}
