/*
 * Gives the vendor-SDK test classes a shared setup. Before each test it prepares the app, turns
 * Bluetooth on, initialises the SDK, registers a fresh user, looks up that user's openId on the
 * server stub and empties the SDK's upload throttle. Tests call fetch or connectGatt to start a
 * connection the way an app does, and every listener callback lands in the three synchronized
 * lists, which subclasses read in order. idle drives Robolectric's main looper so the SDK's posted
 * work runs, and awaitRecords polls the stub until uploads arrive. close disconnects everything
 * after each test.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jalvovio.core.lib.MiaoCoreApplication;
import cn.jalvovio.core.lib.TestApp;
import cn.jalvovio.core.lib.codec.ClientDeviceInfo;
import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.listeners.MiaoConnectBleListener;
import cn.jalvovio.lib.listeners.MiaoRegisterListener;
import cn.jalvovio.lib.model.DataBean;
import cn.jalvovio.stub.device.FakeDevice;
import cn.jalvovio.stub.server.OpenServerStub;

/** What the vendor-SDK tests share: a new user per test, a fetchBLEConnect as an app makes it, and what its listener got. */
abstract class VendorSdkFlow {
    protected Application app;
    protected String openId;
    /**
     * Callbacks may arrive off the test thread, hence the synchronized lists; statuses holds each
     * onBleStatusChange tag, with -1 standing for onBleDataErr.
     */
    protected final List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
    /**
     * types and data grow together in onBleDataResponse, so index i of one describes index i of
     * the other.
     */
    protected final List<DataTypeEnum> types = Collections.synchronizedList(new ArrayList<>());
    protected final List<DataBean> data = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void signIn() throws Exception {
        app = TestApp.prepare();
        FakeDevice.bluetoothOn(app);
        MiaoCoreApplication.init(app, TestApp.APP_ID, TestApp.SECRET);
        // Class name plus nanoTime gives each test its own user, so uploads counted on the server
        // come only from this test.
        String user = getClass().getSimpleName() + System.nanoTime();
        boolean[] done = {false};
        MiaoCoreApplication.getMiaoHealthManager().registerUserIdentity(user, new MiaoRegisterListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        // Only onSuccess sets done, so the test gets past this wait only after registration has
        // succeeded.
        TestApp.await(() -> done[0]);
        // The stub files uploads under this openId, and awaitRecords queries by it.
        openId = OpenServerStub.start().openId(TestApp.APP_ID, user);
        // The upload throttle (temperature every 10 s, heart every 60 s) lives in the SDK's singleton.
        Object impl = MiaoCoreApplication.getMiaoHealthManager();
        // Without clearing it, a reading uploaded by an earlier test in the same process could
        // fall inside the window and hold back this test's upload.
        Field f = impl.getClass().getDeclaredField("cacheTimeMap");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(impl)).clear();
    }

    @After
    public void close() {
        MiaoCoreApplication.getMiaoHealthManager().disConnectAll();
    }

    /** fetchBLEConnect for DeviceType id {@code type}, as an app calls it. */
    protected void fetch(int type, String mac, HashMap<String, Object> options) {
        // The device key is the md5 of "MiaoHealth_" plus the type id and the serial is "sn" plus
        // it, so type 19 sends md5("MiaoHealth_19") and "sn19".
        MiaoCoreApplication.getMiaoHealthManager().fetchBLEConnect(ClientDeviceInfo.md5("MiaoHealth_" + type), "sn" + type, mac,
                options, new MiaoConnectBleListener() {
                    @Override
                    public void onBleDataErr() {
                        statuses.add(-1);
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
                        types.add(dataType);
                        data.add(bean);
                    }
                });
        // Runs the tasks the call posted to the main looper before the test goes on.
        idle(0);
    }

    /** Connects through the handler's own GATT code to a device offering one service, notifications enabled. */
    protected FakeDevice connectGatt(int type, String name, String mac, HashMap<String, Object> options,
                                     String service, String... chars) {
        // The device exists with its service before fetch, then advertises so the handler's scan
        // can find it, then accepts the connection; the 1500 ms of looper time let the handler's
        // posted and delayed steps run.
        FakeDevice dev = new FakeDevice(app, name, mac).service(service, chars);
        fetch(type, mac, options);
        dev.advertise();
        dev.connect();
        idle(1500);
        return dev;
    }

    protected static final int AGE = 35;

    /** The user's data as an app passes it to fetchBLEConnect: 175 cm, 70 kg, 35 years old. */
    protected static HashMap<String, Object> user(int sex) {
        HashMap<String, Object> user = new HashMap<>();
        user.put("sex", sex);
        user.put("height", 175);
        user.put("weight", 70);
        // The birth year is the current year minus AGE, which is what the age-writing handlers are
        // checked against.
        user.put("birthday", (Calendar.getInstance().get(Calendar.YEAR) - AGE) + "-03-07");
        return user;
    }

    protected static void idle(long millis) {
        // idleFor advances the looper clock by millis and runs everything due by then; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected List<JsonObject> awaitRecords(String kind, int count) {
        OpenServerStub server = OpenServerStub.start();
        // Waits until at least count records exist; the returned list can hold more if others
        // arrived meanwhile.
        TestApp.await(() -> server.records(openId, kind).size() >= count);
        return server.records(openId, kind);
    }

    protected static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < out.length; i++) {
            // The cast keeps the low 8 bits, so values from 128 to 255, such as 0xAA or 175,
            // become negative bytes with the same bit pattern.
            out[i] = (byte) values[i];
        }
        return out;
    }
}
