/*
 * Drives two in-repo vendor SDKs end to end through MiaoHealth.fetchBLEConnect, with FakeDevice
 * meters and the OpenServerStub server. The listener turns every callback into a string in events
 * and keeps each data bean, so tests can assert the exact callback sequence. setUp initialises the
 * core app and clears the 37 SDK's process-wide instance. The DiebetesPlus tests pass through
 * scan, connect and serial-number read in tangPlus before feeding records. The Kongtangzhushou
 * tests answer the phone's commands with framed protobuf messages, sent either as head and body or
 * cut into 20-byte indications.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.belvetia.open.sdk.MhealthApplication;
import com.belvetia.open.sdk.manager.GlobalValueManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.melritix.a18369.aigodemo.proto.ProtoBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.jalvovio.core.lib.MiaoCoreApplication;
import cn.jalvovio.core.lib.TestApp;
import cn.jalvovio.core.lib.codec.ClientDeviceInfo;
import cn.jalvovio.lib.MiaoHealth;
import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.listeners.MiaoConnectBleListener;
import cn.jalvovio.lib.listeners.MiaoRegisterListener;
import cn.jalvovio.lib.model.BloodGlucoseBean;
import cn.jalvovio.lib.model.DataBean;
import cn.jalvovio.stub.device.FakeDevice;
import cn.jalvovio.stub.server.OpenServerStub;

/** The in-repo vendor SDKs as an app drives them: the 37 blood-pressure SDK's app-key check, DiebetesPlus and Kongtangzhushou glucose. */
@RunWith(RobolectricTestRunner.class)
public class InRepoVendorSdkTest {
    /**
     * UUIDs of the DiebetesPlus meter's service and its serial-number, data and write
     * characteristics, used together by tangPlus.
     */
    private static final String TP_SERVICE = "6ed025d2-622e-4b18-a14c-12999af2e0a0";
    private static final String TP_SN = "186bb418-5351-48b5-bf6d-2167639bc867";
    private static final String TP_DATA = "82d669f4-3b55-4b00-9241-7cb2c33b13b6";
    private static final String TP_WRITE = "b22e4c83-3fe0-4ba4-be15-cafeb00fda79";
    /**
     * The Kongtangzhushou meter's service, the characteristic the phone writes to, and the
     * indicate characteristic on which every meter frame arrives.
     */
    private static final String KT_SERVICE = "0000fee7-0000-1000-8000-00805f9b34fb";
    private static final String KT_WRITE = "0000fec7-0000-1000-8000-00805f9b34fb";
    private static final String KT_INDICATE = "0000fec8-0000-1000-8000-00805f9b34fb";

    private Application app;
    private MiaoHealth health;
    /**
     * These are copy-on-write lists, so the test thread can read them while callbacks add from
     * other threads. events holds err, status N, msg N or the data type name, in arrival order.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<DataBean> beans = new CopyOnWriteArrayList<>();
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

    @Before
    public void setUp() throws Exception {
        app = TestApp.prepare();
        FakeDevice.bluetoothOn(app);
        MiaoCoreApplication.init(app, TestApp.APP_ID, TestApp.SECRET);
        health = MiaoCoreApplication.getMiaoHealthManager();
        // The 37 SDK is made once per process, as on a phone; each test starts it afresh.
        Field instance = MhealthApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The private static field is found by name, so if it is renamed in the SDK, setUp fails
        // with NoSuchFieldException.
        instance.set(null, null);
    }

    private static String code(int id) {
        // The device code passed to fetchBLEConnect is the MD5 of MiaoHealth_ followed by the id.
        // These tests use one id per device kind: 1, 41 and 44.
        return ClientDeviceInfo.md5("MiaoHealth_" + id);
    }

    private static void idle(long ms) {
        // Moves the main looper's fake clock forward and runs every task due by then; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private String register(String user) {
        // The one-element array lets the anonymous listener set a flag the wait can read. onError
        // leaves it false, so a failed registration gives the wait no success to see.
        boolean[] ok = new boolean[1];
        health.registerUserIdentity(user, new MiaoRegisterListener() {
            public void onSuccess() {
                ok[0] = true;
            }

            public void onError(int code, String msg) {
            }
        });
        TestApp.await(() -> ok[0]);
        // The openId comes from the server stub's records for this app id and user.
        return OpenServerStub.start().openId(TestApp.APP_ID, user);
    }

    private static List<JsonObject> glucoseRecords(String openId) {
        return OpenServerStub.start().records(openId, "bloodglucose");
    }

    @Test
    public void bp37AppKeyCheckIsSentAndRefusedSoNoConnectorIsMade() throws Exception {
        // The 37 SDK reads its key and secret from the application meta-data, so they are put into
        // the package info before connecting.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("37mhealth_app_key", "key37");
        meta.putString("37mhealth_app_secret", "secret37");
        // Counting the earlier requests lets the assertions look only at the one request this
        // connect sends.
        int sent = OpenServerStub.start().licenceRequests().size();
        health.fetchBLEConnect(code(1), "BP-1", "0001000200030042", null, listener);
        // The refused check shows up as a toast whose text begins with the SDK's failure message.
        TestApp.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("初始化失败"));

        List<String> requests = OpenServerStub.start().licenceRequests();
        assertEquals(sent + 1, requests.size());
        JsonObject request = JsonParser.parseString(requests.get(sent)).getAsJsonObject();
        assertEquals("checkAppkey", request.get("method").getAsString());
        assertEquals(app.getPackageName(), request.getAsJsonObject("params").get("app_pack_name").getAsString());
        JsonObject system = request.getAsJsonObject("system");
        assertEquals("key37", system.get("key").getAsString());
        // The sign is recomputed from the time the request itself carries. For time 1000, for
        // example, it is the MD5 of secret:secret37,time:1000,method:checkAppkey.
        assertEquals(ClientDeviceInfo.md5("secret:secret37,time:" + system.get("time").getAsLong() + ",method:checkAppkey"),
                system.get("sign").getAsString());
        MhealthApplication sdk = MhealthApplication.getInstance(app);
        Context context = (Context) field(sdk, "context");
        // The refused check leaves the SDK's stored value empty and its connector unset.
        assertEquals("", GlobalValueManager.getInstance(context).getString(context));
        assertNull(field(sdk, "connector"));
        idle(45_000); // five connect attempts, 8 s apart
        // The 45 s run past all the attempts, and the only listener callback in that time is
        // status 3.
        assertEquals(List.of("status 3"), events);
    }

    @Test
    public void bp37WithoutMetaDataTheSdkSaysSo() throws Exception {
        health.fetchBLEConnect(code(1), "BP-1", "0001000200030042", null, listener);
        // The toast is asserted with no wait, so it must appear during fetchBLEConnect itself.
        assertEquals("没有注册meta_data信息", ShadowToast.getTextOfLatestToast());
        assertNull(field(MhealthApplication.getInstance(app), "connector"));
    }

    /** Connects a DiebetesPlus meter through the app and plays it until the phone asks for its records. */
    private FakeDevice tangPlus(String mac) {
        FakeDevice meter = new FakeDevice(app, "TangPlus", mac).service(TP_SERVICE, TP_SN, TP_DATA, TP_WRITE);
        health.fetchBLEConnect(code(44), "TP-44", mac, null, listener);
        // Advertising only reaches the phone once it has an LE scan running, so the test first
        // waits for a scan callback to be registered.
        TestApp.await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        meter.advertise();
        meter.connect();
        // Robolectric answers the serial-number read at once, before readData waits for it. The
        // meter answers it again from this thread, as a phone's binder thread would.
        TestApp.await(() -> {
            BluetoothGatt gatt = meter.gatt();
            shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt,
                    gatt.getService(UUID.fromString(TP_SERVICE)).getCharacteristic(UUID.fromString(TP_SN)), 0);
            // The wait ends once the phone has written the single byte 5 to the write
            // characteristic.
            return Arrays.equals(new byte[] {5}, meter.written(TP_WRITE));
        });
        return meter;
    }

    /** total | index | value (0.01 mmol/L) | time (s), big-endian. */
    private static byte[] record(int total, int index, int value, long seconds) {
        // Ten bytes, in which total and index keep only their low byte. For example, 735 becomes
        // 02 DF, read as 7.35 mmol/L, and the seconds take four bytes, high byte first.
        return new byte[] {0, (byte) total, 0, (byte) index, (byte) (value >> 8), (byte) value,
                (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds};
    }

    @Test
    public void diebetesPlusReportsTheNewestRecordToTheAppAndTheServer() {
        String openId = register("ble10-tangplus");
        FakeDevice meter = tangPlus("C0:11:22:33:44:44");
        // Record 1 carries 735 at the later time; record 2 carries 560 at an earlier one.
        meter.notify(TP_DATA, record(2, 1, 735, 1_700_000_000L));
        meter.notify(TP_DATA, record(2, 2, 560, 1_699_990_000L));
        // Exactly one upload is expected: of the two records, only the later one, 7.35, reaches
        // the listener and the server.
        TestApp.await(() -> glucoseRecords(openId).size() == 1);
        assertEquals(List.of("status 1", "status 2", "DATA_BLOOD_GLUCOSE"), events);
        assertEquals(7.35f, ((BloodGlucoseBean) beans.get(0)).getGlucose_value(), 0.001f);
        assertEquals(7.35, glucoseRecords(openId).get(0).get("glucose_value").getAsDouble(), 0.001);
    }

    @Test
    public void diebetesPlusShortRecordEndsTheReadAsAConnectFailure() {
        FakeDevice meter = tangPlus("C0:11:22:33:44:45");
        // This record is five bytes where record builds ten, so the read ends with status 3 after
        // status 1 and status 2.
        meter.notify(TP_DATA, new byte[] {0, 2, 0, 1, 2});
        TestApp.await(() -> events.contains("status 3"));
        assertEquals(List.of("status 1", "status 2", "status 3"), events);
    }

    /** The meter sends a frame fe 01 | length | cmd | seq | body (big-endian) as two indications: head, then body. */
    private static void send(FakeDevice meter, int cmd, int seq, byte[] body) {
        // The length field counts the 8-byte head too, so a 2-byte body gives 10. Only the low
        // byte of seq is sent, so seq must stay below 256.
        int n = body.length + 8;
        meter.notify(KT_INDICATE, new byte[] {(byte) 0xFE, 1, (byte) (n >> 8), (byte) n, (byte) (cmd >> 8), (byte) cmd, 0, (byte) seq});
        // Idling after each indication lets the handler process the head before the body arrives.
        idle(0);
        meter.notify(KT_INDICATE, body);
        idle(0);
    }

    private static void sendData(FakeDevice meter, int seq, String data) {
        // Command 10002 carries a SendDataRequest whose data field is the UTF-8 text.
        send(meter, 10002, seq, ProtoBuffer.SendDataRequest.newBuilder()
                .setBaseRequest(ProtoBuffer.BaseRequest.getDefaultInstance())
                .setData(ByteString.copyFromUtf8(data)).build().toByteArray());
    }

    /** The command in the last frame the phone wrote to the meter. */
    private static String written(FakeDevice meter) throws Exception {
        byte[] frame = meter.written(KT_WRITE);
        // Drops the 8-byte head and parses the rest as a SendDataResponse. If nothing has been
        // written yet, meter.written gives null and this throws.
        return ProtoBuffer.SendDataResponse.parseFrom(Arrays.copyOfRange(frame, 8, frame.length)).getData().toStringUtf8();
    }

    /** One measurement: auth, init, battery, environment, a finger not yet in, then the result. */
    private void measure(FakeDevice meter, String result) throws Exception {
        // Unlike tangPlus, the connect is given the meter's address directly and no advertising is
        // played.
        health.fetchBLEConnect(code(41), "KT-41", meter.device.getAddress(), null, listener);
        idle(0);
        meter.connect();
        idle(0);
        // The phone must have enabled indications on the indicate characteristic before any meter
        // frame can reach it.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, meter.subscription(KT_INDICATE));
        send(meter, 10001, 1, new byte[] {0x0A, 0});
        byte[] reply = meter.written(KT_WRITE);
        // The reply's command is the big-endian short at bytes 4 and 5 of its head: 20001 answers
        // auth 10001.
        assertEquals(20001, (reply[4] & 0xFF) << 8 | (reply[5] & 0xFF));
        send(meter, 10003, 2, new byte[] {0x0A, 0});
        // The 2000 ms wait gives the phone time to send its first data command after init.
        idle(2000);
        assertEquals("CCDLJC$", written(meter));
        sendData(meter, 3, "DLZT080$");
        sendData(meter, 4, "DDJSOK$");
        assertEquals("CCHJJC$", written(meter));
        sendData(meter, 5, "DDHJER0$");
        sendData(meter, 6, "CCERRO$");
        // Each of the phone's string commands is answered with the meter's next message, and the
        // result string that comes last gives the reading.
        sendData(meter, 7, result);
    }

    @Test
    public void kongtangzhushouExchangeGivesOneReadingPerMeasurement() throws Exception {
        String openId = register("ble10-kongtang");
        FakeDevice meter = new FakeDevice(app, "BDE_WEIXIN_TTM", "C0:11:22:33:44:41").service(KT_SERVICE, KT_WRITE, KT_INDICATE);
        // Every measurement must give the same seven callbacks, ending with one glucose reading.
        List<String> session = List.of("status 2", "msg 6001", "status 1", "msg 6002", "msg 6006", "msg 6005", "DATA_BLOOD_GLUCOSE");
        // The digits in the result string are tenths, so 056 gives 5.6 and 072 gives 7.2.
        measure(meter, "DDCSZY056$");
        assertEquals(session, events);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the SDK turns Bluetooth off after a reading
        // Only events is cleared; beans keeps both readings, which is why indexes 0 and 1 are read
        // below.
        events.clear();
        measure(meter, "DDCSZY072$");
        assertEquals(session, events);
        assertEquals(5.6f, ((BloodGlucoseBean) beans.get(0)).getGlucose_value(), 0.001f);
        assertEquals(7.2f, ((BloodGlucoseBean) beans.get(1)).getGlucose_value(), 0.001f);
        // Both readings reach the server, one record per measurement.
        TestApp.await(() -> glucoseRecords(openId).size() == 2);
    }

    private static byte[] frame(int cmd, int seq, byte[] body) {
        // ByteBuffer writes high byte first, building the same head as send but with seq as a full
        // 16-bit value.
        return ByteBuffer.allocate(body.length + 8).put((byte) 0xFE).put((byte) 1).putShort((short) (body.length + 8))
                .putShort((short) cmd).putShort((short) seq).put(body).array();
    }

    @Test
    public void kongtangzhushouAnswersFramesCutIntoTwentyByteIndications() throws Exception {
        FakeDevice meter = new FakeDevice(app, "BDE_WEIXIN_TTM", "C0:11:22:33:44:42").service(KT_SERVICE, KT_WRITE, KT_INDICATE);
        health.fetchBLEConnect(code(41), "KT-41", meter.device.getAddress(), null, listener);
        idle(0);
        meter.connect();
        idle(0);
        byte[] auth = frame(10001, 200, new byte[128]); // 136 bytes, seven indications
        // Chunks start at 0, 20, and so on up to 120, and the last one is 16 bytes.
        for (int i = 0; i < auth.length; i += 20) {
            assertNull(meter.written(KT_WRITE)); // nothing is answered before the frame is whole
            meter.notify(KT_INDICATE, Arrays.copyOfRange(auth, i, Math.min(auth.length, i + 20)));
            idle(0);
        }
        // Only the 8-byte heads are compared: the reply echoes seq 200 with command 20001 and
        // length 20, a 12-byte body plus the head. The body bytes are not checked.
        assertArrayEquals(Arrays.copyOf(frame(20001, 200, new byte[12]), 8), Arrays.copyOf(meter.written(KT_WRITE), 8));
        meter.notify(KT_INDICATE, frame(10003, 201, new byte[] {0x0A, 0})); // one indication
        idle(0);
        // The init answer has command 20003, seq 201 and length 16, an 8-byte body plus the head.
        assertArrayEquals(Arrays.copyOf(frame(20003, 201, new byte[8]), 8), Arrays.copyOf(meter.written(KT_WRITE), 8));
    }
}
