/*
 * Connects devices served by outside vendor SDKs through fetchBLEConnect and checks what reaches
 * the listener and the server stub. Each test gets a new app, SDK and registered user; one shared
 * listener records status tags and sorts readings into per-type lists. The fake devices are driven
 * by advertising, by accepting a GATT connection or by speaking a serial link. Some devices
 * deliver readings in advertisement records built by advert, others answer GATT reads with records
 * loaded in advance by stored, and awaitUploads then polls the stub for uploads filed under this
 * user's openId.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.jalvovio.core.lib.MiaoCoreApplication;
import cn.jalvovio.core.lib.TestApp;
import cn.jalvovio.core.lib.bluetooth.BleManager;
import cn.jalvovio.core.lib.codec.ClientDeviceInfo;
import cn.jalvovio.lib.MiaoHealth;
import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.listeners.MiaoConnectBleListener;
import cn.jalvovio.lib.listeners.MiaoRegisterListener;
import cn.jalvovio.lib.model.BloodPressureBean;
import cn.jalvovio.lib.model.DataBean;
import cn.jalvovio.lib.model.HeartBean;
import cn.jalvovio.lib.model.SleepBean;
import cn.jalvovio.lib.model.SlimmingBean;
import cn.jalvovio.lib.model.SportBean;
import cn.jalvovio.lib.model.TemperatureBean;
import cn.jalvovio.stub.device.FakeDevice;
import cn.jalvovio.stub.server.OpenServerStub;

/** Devices on outside vendor SDKs (part 2), each connected through fetchBLEConnect as an app does it. */
@RunWith(RobolectricTestRunner.class)
public class VendorSdkPart2Test {
    /**
     * Every test connects to this address; a second device at the :02 address checks that other
     * devices stay ignored.
     */
    private static final String MAC = "C8:0F:10:00:09:01";

    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    /**
     * Guarded by synchronizing on the map itself, both in the listener and in readings; each list
     * is copy-on-write, so a test can read it while callbacks append.
     */
    private final Map<DataTypeEnum, List<DataBean>> data = new HashMap<>();
    private final MiaoConnectBleListener listener = new MiaoConnectBleListener() {
        @Override
        public void onBleDataErr() {
        }

        @Override
        public void onBleStatusChange(int statusTag, String msg) {
            statuses.add(statusTag);
        }

        @Override
        public void onBleDeviceMsg(int msgTag, String msg) {
        }

        @Override
        public <T extends DataBean> void onBleDataResponse(DataTypeEnum dataType, T bean) {
            synchronized (data) {
                // The list for a type is created on its first reading, and later readings of that
                // type append to it.
                data.computeIfAbsent(dataType, k -> new CopyOnWriteArrayList<>()).add(bean);
            }
        }
    };
    private Application app;
    private MiaoHealth health;
    private String openId;

    @Before
    public void newUser() {
        app = TestApp.prepare();
        FakeDevice.bluetoothOn(app);
        MiaoCoreApplication.init(app, TestApp.APP_ID, TestApp.SECRET);
        health = MiaoCoreApplication.getMiaoHealthManager();
        // A random user per test keeps server records left by other tests out of this user's
        // uploads.
        String user = "ble9-" + UUID.randomUUID();
        AtomicBoolean registered = new AtomicBoolean();
        health.registerUserIdentity(user, new MiaoRegisterListener() {
            @Override
            public void onSuccess() {
                registered.set(true);
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        TestApp.await(registered::get);
        openId = OpenServerStub.start().openId(TestApp.APP_ID, user);
    }

    @After
    public void disconnect() {
        health.disConnectAll();
    }

    private void connect(int deviceTypeId, HashMap<String, Object> options) {
        // The md5 of "MiaoHealth_" plus the type id selects the handler; idle() runs only tasks
        // already due, so delayed steps wait for the tests' own awaits.
        health.fetchBLEConnect(ClientDeviceInfo.md5("MiaoHealth_" + deviceTypeId), "sn-" + deviceTypeId, MAC, options, listener);
        shadowOf(getMainLooper()).idle();
    }

    private List<DataBean> readings(DataTypeEnum type) {
        synchronized (data) {
            // Returns the live list when one exists, so a list fetched earlier keeps showing later
            // readings; before a type's first reading it returns a new empty list that is never
            // stored and never fills.
            return data.getOrDefault(type, new ArrayList<>());
        }
    }

    private List<JsonObject> awaitUploads(String kind, int count) {
        // Polls until count records of kind exist and returns them all, possibly more than count.
        TestApp.await(() -> OpenServerStub.start().records(openId, kind).size() >= count);
        return OpenServerStub.start().records(openId, kind);
    }

    /** An advertisement with one manufacturer-specific AD structure: company id 0x0001, then the data bytes. */
    private static byte[] advert(int... bytes) {
        // 62 bytes is two 31-byte legacy payloads, an advertisement plus a scan response; bytes
        // after the structure stay zero, and a zero length ends the AD structures.
        byte[] record = new byte[62];
        // The length counts the type byte, the two company-id bytes and the data, so advert(1, 3,
        // 2) gives 6.
        record[0] = (byte) (bytes.length + 3);
        record[1] = (byte) 0xFF;
        // The company id is little-endian, so record[2] = 1 and record[3] = 0 make 0x0001; data
        // starts at index 4, which leaves room for 58 bytes.
        record[2] = 1;
        for (int i = 0; i < bytes.length; i++) {
            record[4 + i] = (byte) bytes[i];
        }
        return record;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Loads the records the device answers reads with before the phone connects: a probe connection
     * reaches the device's characteristics, the same objects the phone's connection discovers later.
     */
    private static void stored(FakeDevice dev, Application app, String service, Map<String, byte[]> values) {
        // The probe's callback does nothing; only the characteristic objects matter, and the probe
        // afterwards counts among the device's BluetoothGatts.
        BluetoothGatt probe = dev.device.connectGatt(app, false, new BluetoothGattCallback() {
        });
        probe.discoverServices();
        for (Map.Entry<String, byte[]> e : values.entrySet()) {
            // getService and getCharacteristic give null for a UUID the device lacks, so every key
            // must name a characteristic declared on the service.
            probe.getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(e.getKey())).setValue(e.getValue());
        }
        probe.close();
    }

    private static String uuid(String shortId) {
        // Puts a 16-bit id on the Bluetooth base UUID: fe01 becomes
        // 0000fe01-0000-1000-8000-00805f9b34fb.
        return "0000" + shortId + "-0000-1000-8000-00805f9b34fb";
    }

    /** The user's data as the app passes it: a man, 170 cm, 60 kg. */
    private static HashMap<String, Object> user() {
        HashMap<String, Object> options = new HashMap<>();
        options.put("sex", 1);
        options.put("height", 170);
        options.put("weight", 60);
        options.put("birthday", "1990-05-06");
        return options;
    }

    @Test
    public void linkTopThermometerReadsTemperaturesFromItsAdvertisements() throws Exception {
        // the process-wide manager posts one temperature per 10 s: open the window another test may hold
        Field throttle = health.getClass().getDeclaredField("cacheTimeMap");
        throttle.setAccessible(true);
        ((Map<?, ?>) throttle.get(health)).clear();
        // Both thermometers share a name; only the one at MAC, the address given to
        // fetchBLEConnect, may produce readings.
        FakeDevice thermometer = new FakeDevice(app, "LinkTC", MAC);
        FakeDevice other = new FakeDevice(app, "LinkTC", "C8:0F:10:00:09:02");
        connect(36, null);
        // Tags 1 then 2 arrive during connect, before any advertisement is seen.
        assertEquals(List.of(1, 2), statuses);
        assertTrue(BleManager.getInstance().isDeviceConnected());

        // The temperature goes high byte first: 3678 >> 8 = 14 and 3678 & 0xFF = 94, and 14 x 256
        // + 94 = 3678 is reported as 36.8.
        thermometer.advertise(advert(1, 3678 >> 8, 3678 & 0xFF, 0));
        // Same name at another address: this 3912 must not appear among the readings.
        other.advertise(advert(1, 3912 >> 8, 3912 & 0xFF, 0));
        thermometer.advertise(advert(1, 3050 >> 8, 3050 & 0xFF, 0));
        // An all-zero record carries no manufacturer data and adds no reading, so two remain.
        thermometer.advertise(new byte[62]);

        List<DataBean> temps = readings(DataTypeEnum.DATA_TEMPERATURE);
        assertEquals(2, temps.size());
        assertEquals(36.8f, ((TemperatureBean) temps.get(0)).getTemperature(), 0.001);
        assertEquals(32.0f, ((TemperatureBean) temps.get(1)).getTemperature(), 0.001);
        assertEquals(36.8, awaitUploads("temperature", 1).get(0).get("temperature").getAsDouble(), 0.001);

        health.disConnectAll();
        thermometer.advertise(advert(1, 3678 >> 8, 3678 & 0xFF, 0));
        // temps is the live list from readings, so a reading handled after disConnectAll would
        // show up here; its size staying 2 shows none was.
        assertEquals(2, temps.size());
    }

    @Test
    public void fenvetixBandSendsSleepStepsAndHeartRate() {
        FakeDevice band = new FakeDevice(app, "FenvetixB3", MAC)
                .service(uuid("fe00"), uuid("fe01"), uuid("fe02"), uuid("fe03"), uuid("fe04"));
        // The sleep record is a count, then per segment a start hour and minute, an end hour and
        // minute and a kind byte: 23:15 to 00:40 is 85 min = 5100 s of light sleep, 00:40 to 02:10
        // is 90 min = 5400 s of deep.
        Map<String, byte[]> records = new HashMap<>();
        // 23:15-00:40 light, 00:40-02:10 deep, 02:10-02:30 off the wrist, 02:30-04:00 end (not counted)
        records.put(uuid("fe01"), bytes(4, 23, 15, 0, 40, 3, 0, 40, 2, 10, 4, 2, 10, 2, 30, 2, 2, 30, 4, 0, 1));
        // 2024-05-06: 08:00 run 100 walk 1000, 09:00 walk 500
        records.put(uuid("fe02"), bytes(24, 5, 6, 2, 8, 0, 100, 1000 >> 8, 1000 & 0xFF, 0, 40, 9, 0, 0, 500 >> 8, 500 & 0xFF, 0, 20));
        // fe04's single byte 72 is the heart rate asserted below.
        records.put(uuid("fe03"), bytes(70));
        records.put(uuid("fe04"), bytes(72));
        stored(band, app, uuid("fe00"), records);

        connect(52, user());
        band.advertise();
        band.connect();
        // Readings arrive after asynchronous reads, so the test waits for the heart reading and
        // then expects sleep and sport to be present too.
        TestApp.await(() -> !readings(DataTypeEnum.DATA_HEART).isEmpty());
        assertEquals(List.of(1, 2), statuses);

        SleepBean sleep = (SleepBean) readings(DataTypeEnum.DATA_SLEEP).get(0);
        assertEquals(5400, sleep.getDeep_time());
        assertEquals(5100, sleep.getLight_time());
        // Effective time is light plus deep, 5100 + 5400 = 10500 s; duration runs from 23:15 to
        // 02:30, 195 min = 11700 s, so it also counts the 20 min off the wrist but not the end
        // segment.
        assertEquals(10500, sleep.getEffect_duration());
        assertEquals(11700, sleep.getDuration());
        SportBean sport = (SportBean) readings(DataTypeEnum.DATA_SPORT).get(0);
        // 1600 = 100 run plus 1000 walked at 08:00 plus 500 walked at 09:00.
        assertEquals(1600, sport.getSteps());
        assertEquals(1120, sport.getDistance(), 0.001);
        // 60 kg: 1500 walking steps of 0.415 x 1.70 m at 0.5 kcal per kg and km, 100 running steps 1.5 times as long at 1
        assertEquals(38, sport.getCalories(), 0.001);
        assertEquals(72, ((HeartBean) readings(DataTypeEnum.DATA_HEART).get(0)).getHeart_rate());

        assertEquals(5400, awaitUploads("sleep", 1).get(0).get("deep_time").getAsInt());
        JsonObject uploaded = awaitUploads("sport", 1).get(0);
        assertEquals(1600, uploaded.get("steps").getAsInt());
        assertEquals(1120, uploaded.get("distance").getAsDouble(), 0.001);
    }

    @Test
    public void maiBoBoMeterSendsItsResultOverTheSerialLink() throws Exception {
        // This meter is found by classic discovery results rather than advertisements and is then
        // reached over a serial socket.
        FakeDevice meter = new FakeDevice(app, "BP-MBB", MAC);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        connect(45, null);
        meter.discovered();
        // the handler stops its discovery, waits 3 s and lets the SDK discover the meter again
        TestApp.await(() -> !adapter.isDiscovering());
        TestApp.await(adapter::isDiscovering);
        // Only this second discovery result leads to the serial connection, after which the app's
        // first two bytes, 0xAA, 1, must be on the socket.
        meter.discovered();
        assertArrayEquals(bytes(0xAA, 1), meter.receive(2));
        assertEquals(List.of(1, 2), statuses);

        // Two frames in one send: a five-byte frame headed 0xAA, 1, then a result headed 0xAA, 2
        // whose pairs 0,124 / 0,80 / 0,72 give systolic 124, diastolic 80 and pulse 72.
        meter.send(bytes(0xAA, 1, 0, 120, 0x55, 0xAA, 2, 0, 124, 0, 80, 0, 72));
        TestApp.await(() -> !readings(DataTypeEnum.DATA_BLOOD_PRESSURE).isEmpty());
        BloodPressureBean bp = (BloodPressureBean) readings(DataTypeEnum.DATA_BLOOD_PRESSURE).get(0);
        assertEquals(124, bp.getHigh_press());
        assertEquals(80, bp.getLow_press());
        assertEquals(72, bp.getHeart_rate());
        JsonObject uploaded = awaitUploads("bloodpress", 1).get(0);
        assertEquals(124, uploaded.get("high_press").getAsInt());
        assertEquals(72, uploaded.get("heart_rate").getAsInt());
    }

    @Test
    public void maiBoBoMeterRefusingTheSerialLinkIsAFailedConnect() throws Exception {
        FakeDevice meter = new FakeDevice(app, "BP-MBB", MAC);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Closing the meter's serial socket first makes the app's serial connect fail.
        meter.serialSocket().close();
        connect(45, null);
        meter.discovered();
        TestApp.await(() -> !adapter.isDiscovering());
        TestApp.await(adapter::isDiscovering);
        meter.discovered();
        TestApp.await(() -> !statuses.isEmpty());
        // A failed serial connect reports only 3, with no 1 or 2 before it.
        assertEquals(List.of(3), statuses);
    }

    @Test
    public void maiBoBoClosedBeforeTheMeterIsFoundLeavesNoReceiver() {
        connect(45, null);
        health.disConnectAll();
        // disConnectAll before any discovery result must also unregister the ACTION_FOUND receiver
        // the handler uses to find the meter.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction(BluetoothDevice.ACTION_FOUND)));
    }

    @Test
    public void woQiBandPairsAndSendsStepsAndSleep() {
        FakeDevice band = new FakeDevice(app, "WoQi-Band", MAC)
                .service(uuid("fb00"), uuid("fb01"), uuid("fb02"), uuid("fb03"), uuid("fb04"));
        FakeDevice other = new FakeDevice(app, "WoQi-Band", "C8:0F:10:00:09:02");
        Map<String, byte[]> records = new HashMap<>();
        // one step record: type 1, all 0, run 500, walk 3000
        records.put(uuid("fb03"), bytes(1, 1, 0, 0, 0, 0, 0, 0, 500 >> 8, 500 & 0xFF, 0, 0, 3000 >> 8, 3000 & 0xFF));
        // from 23:30, 10-minute slots: light, deep x4, awake, light
        records.put(uuid("fb04"), bytes(23, 30, 1, 2, 2, 2, 2, 0, 1));
        // The sleep record starts at 23:30 and has one kind byte per 10-minute slot: 1 light, 2
        // deep, 0 awake.
        stored(band, app, uuid("fb00"), records);

        connect(34, user());
        // The other band advertises first with the same name and data; no connection to it may
        // follow.
        other.advertise(advert(1, 3, 2, 'S', 'N'));
        band.advertise(advert(1, 3, 2, 'S', 'N'));
        // A repeated advertisement must not start a second connection to the band.
        band.advertise(advert(1, 3, 2, 'S', 'N'));
        // Two gatts are the probe's and the handler's connection.
        TestApp.await(() -> shadowOf(band.device).getBluetoothGatts().size() == 2);
        band.connect();
        // hand shake, pair, pair code (the band asks for one), connect
        TestApp.await(() -> Arrays.equals(bytes(3), band.written(uuid("fb01"))));
        // Answering the band's pair-code request with 1 lets the handler go on to connect and read
        // the stored records.
        band.notify(uuid("fb01"), bytes(1));
        TestApp.await(() -> !readings(DataTypeEnum.DATA_SLEEP).isEmpty());
        assertTrue(shadowOf(other.device).getBluetoothGatts().isEmpty());
        assertEquals(2, shadowOf(band.device).getBluetoothGatts().size()); // the probe's and one connect
        assertEquals(List.of(1, 2), statuses);

        // 3000 walked plus 500 run gives 3500 steps; distance is 3000 x 0.7055 m + 500 x 1.05825 m
        // = 2116.5 + 529.1 = 2645.6 m.
        SportBean sport = (SportBean) readings(DataTypeEnum.DATA_SPORT).get(0);
        assertEquals(3500, sport.getSteps());
        // strides of 0.415 x 1.70 m walking, 1.5 times that running; 0.5 kcal per kg and km walked, 1 running
        assertEquals(2645.6, sport.getDistance(), 0.05);
        // 2.1165 km walked x 60 kg x 0.5 = 63.5 plus 0.529 km run x 60 x 1 = 31.7 gives 95.2,
        // asserted as 95.
        assertEquals(95, sport.getCalories(), 0.001);
        SleepBean sleep = (SleepBean) readings(DataTypeEnum.DATA_SLEEP).get(0);
        // Deep is 4 slots x 600 s = 2400 and light 2 x 600 = 1200; the awake slot is left out, so
        // duration is 3600, not 4200.
        assertEquals(2400, sleep.getDeep_time());
        assertEquals(1200, sleep.getLight_time());
        assertEquals(3600, sleep.getDuration());
        assertEquals(3500, awaitUploads("sport", 1).get(0).get("steps").getAsInt());
        assertEquals(2400, awaitUploads("sleep", 1).get(0).get("deep_time").getAsInt());
    }

    @Test
    public void moScaleSendsLiveAndFinalWeights() {
        // The scale takes a GATT connection, but its weights arrive in advertisements.
        FakeDevice scale = new FakeDevice(app, "M1", MAC).service(uuid("ffb0"), uuid("ffb1"));
        connect(35, user());
        scale.advertise();
        scale.connect();
        shadowOf(getMainLooper()).idle(); // the SDK's client token comes
        // For this handler the tags come in the order 2, 1, not the 1, 2 of the other devices.
        assertEquals(List.of(2, 1), statuses);

        // After the leading 1 comes 1 for live frames or 2 for the final one, two bytes, a
        // two-byte weight in thousandths of a kilogram and a two-byte impedance: 65300 reads as
        // 65.3.
        scale.advertise(advert(1, 1, 0, 0, 65300 >> 8, 65300 & 0xFF, 0, 0));
        // The repeated live frame adds no second reading.
        scale.advertise(advert(1, 1, 0, 0, 65300 >> 8, 65300 & 0xFF, 0, 0));
        scale.advertise(advert(1, 2, 0, 0, 65400 >> 8, 65400 & 0xFF, 500 >> 8, 500 & 0xFF));
        // A frame after the final one adds nothing either, leaving two readings.
        scale.advertise(advert(1, 1, 0, 1, 0x01, 0xD0, 0, 0));

        List<DataBean> weights = readings(DataTypeEnum.DATA_SLIMMING);
        assertEquals(2, weights.size());
        assertEquals(0, ((SlimmingBean) weights.get(0)).getOperationType());
        assertEquals(65.3, ((SlimmingBean) weights.get(0)).getWeight(), 0.001);
        assertEquals(1, ((SlimmingBean) weights.get(1)).getOperationType());
        assertEquals(65.4, ((SlimmingBean) weights.get(1)).getWeight(), 0.001);
        assertEquals(15.1, ((SlimmingBean) weights.get(1)).getFat_ratio(), 0.05); // a man of 170 cm, 500 ohm
        List<JsonObject> uploaded = awaitUploads("weight", 1);
        // Exactly one upload, the final weight; the live 65.3 is not sent.
        assertEquals(1, uploaded.size());
        assertEquals(65.4, uploaded.get(0).get("weight").getAsDouble(), 0.001);
    }

    @Test
    public void ywkOximeterRefusesWithoutAValidVendorKey() {
        FakeDevice oximeter = new FakeDevice(app, "iCT-O2", MAC).service(uuid("fd00"), uuid("fd01"), uuid("fd02"));
        connect(62, null);
        oximeter.advertise(advert(0, 'A', 'B', '1', '2', '3', '4'));
        // Twenty seconds of looper time give the vendor key check room to finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));

        // Without a valid vendor key only status 3 comes, and no GATT connection to the oximeter
        // is opened.
        assertEquals(List.of(3), statuses);
        assertTrue(shadowOf(oximeter.device).getBluetoothGatts().isEmpty());
        health.disConnectAll();
        // Checked after disConnectAll: the refusal left no reading and no upload of either kind.
        assertTrue(data.isEmpty());
        assertTrue(OpenServerStub.start().records(openId, "bloodoxygen").isEmpty());
        assertTrue(OpenServerStub.start().records(openId, "sport").isEmpty());
    }
}
