/*
 * Walks the SDK's public calls in the order a host app would use them and prints each listener's
 * first callback, so the whole flow can be read from the console. run() calls the steps in
 * sequence, and each one relies on the one before it. start() sets the shared MiaoHealth.
 * listDeviceTypes() picks the first catalogue type, and listDevices() picks the first device of
 * that type. bind() and measure() then use that device's serial, its driver code and the fixed
 * deviceNo. measure() drives a simulated meter by idling Robolectric's main looper between steps,
 * then waits until the stub server holds the upload before it queries the history.
 */
package cn.jalvovio.core.lib;

import static cn.jalvovio.core.lib.Replies.reply;

import com.google.gson.Gson;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import cn.jalvovio.lib.MiaoHealth;
import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.listeners.MiaoConnectBleListener;
import cn.jalvovio.lib.listeners.MiaoQueryApiDataListener;
import cn.jalvovio.lib.model.DataBean;
import cn.jalvovio.stub.device.FakeDevice;
import cn.jalvovio.stub.server.OpenServerStub;
import cn.jalvovio.lib.listeners.MiaoBindListener;
import cn.jalvovio.lib.listeners.MiaoDeviceListListener;
import cn.jalvovio.lib.listeners.MiaoDeviceTypeListener;
import cn.jalvovio.lib.listeners.MiaoRegisterListener;
import cn.jalvovio.lib.listeners.MiaoUserDeviceListListener;
import cn.jalvovio.lib.model.DeviceBean;
import cn.jalvovio.lib.model.DeviceListBean;
import cn.jalvovio.lib.model.DeviceTypeBean;

/**
 * The example: plays a host app against the open-platform server stand-in, one step a job, printing what each
 * listener receives. Not a test (the name does not end in Test); run it with
 * {@code mvn -B test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * One Gson instance turns every reply's arguments and every reading into JSON for printing.
     */
    private static final Gson GSON = new Gson();

    /**
     * Set by start(), and every later step calls through it, so start() must run first.
     */
    private MiaoHealth health;
    /**
     * First entry of the fetched type list; its id selects which devices listDevices() asks for.
     */
    private DeviceTypeBean type;
    /** The device bound by bind(): its catalogue entry (getDevcieId() picks the Bluetooth driver) and number. */
    DeviceBean device;
    /**
     * Used both as the bound device number and as the fake meter's address, so the binding, the
     * upload and the history query all refer to the same device.
     */
    String deviceNo = "A4:C1:38:00:00:01";

    @Test
    public void run() {
        start();
        register();
        listDeviceTypes();
        listDevices();
        bind();
        measure();
    }

    /**
     * Prints the label, the callback name from slot 0, and the remaining arguments as a JSON
     * array. A reply holding only a name prints "[]". The reply is returned unchanged so callers
     * can pick arguments out of it.
     */
    private static Object[] print(String call, Object[] reply) {
        System.out.println(call + " -> " + reply[0] + " " + GSON.toJson(Arrays.copyOfRange(reply, 1, reply.length)));
        return reply;
    }

    /** The host app's Application (manifest permissions, MIAO_REAL=false), the stand-in server, then init. */
    void start() {
        // The manager is read only after init has stored the demo credentials.
        MiaoCoreApplication.init(TestApp.prepare(), TestApp.APP_ID, TestApp.SECRET);
        health = MiaoCoreApplication.getMiaoHealthManager();
        System.out.println("init(" + TestApp.APP_ID + ") -> credentials saved, application config fetched");
    }

    void register() {
        // Registers a fixed user id; measure() later looks up the server's openId for this same id
        // to find the upload.
        print("registerUserIdentity", reply(MiaoRegisterListener.class, l -> health.registerUserIdentity("example-user", l)));
    }

    void listDeviceTypes() {
        // Slot 1 of the reply is the type list. Taking element 0 assumes the server returns at
        // least one type; an empty list makes get(0) throw.
        type = (DeviceTypeBean) ((List<?>) print("fetchDeviceTypeList",
                reply(MiaoDeviceTypeListener.class, l -> health.fetchDeviceTypeList(l)))[1]).get(0);
    }

    void listDevices() {
        // Asks for page 1 of the devices of the chosen type; slot 1 of the reply is the
        // DeviceListBean.
        DeviceListBean page = (DeviceListBean) print("fetchDeviceList(" + type.getId() + ", 1)",
                reply(MiaoDeviceListListener.class, l -> health.fetchDeviceList(type.getId(), 1, l)))[1];
        // The first device on the page is the one bound and measured here.
        device = (DeviceBean) page.getData().get(0);
    }

    void bind() {
        // Binds by catalogue serial and deviceNo, then lists the user's bindings so the new one
        // appears in the output.
        print("bindDevice(" + device.getDevice_sn() + ", " + deviceNo + ")",
                reply(MiaoBindListener.class, l -> health.bindDevice(device.getDevice_sn(), deviceNo, l)));
        print("fetchUserDeviceList", reply(MiaoUserDeviceListListener.class, l -> health.fetchUserDeviceList(1, l)));
    }

    /**
     * A blood-pressure measurement with the bound meter (connect_type 23), played by the device stand-in, which
     * advertises under the name its handler looks for: scan, connect, one reading, its upload, the history.
     */
    void measure() {
        Application app = RuntimeEnvironment.getApplication();
        FakeDevice.bluetoothOn(app);
        // The meter notifies its readings on this characteristic, so the same UUID is passed to
        // service() and to notify().
        String charUuid = "00002a35-0000-1000-8000-00805f9b34fb";
        FakeDevice meter = new FakeDevice(app, "Yuwell BloodPressure", deviceNo).service("00001810-0000-1000-8000-00805f9b34fb", charUuid);
        // The driver code for scanBLEDevice and fetchBLEConnect comes from the catalogue entry
        // rather than being hard-coded.
        String code = device.getDevcieId();

        // The scan window is 2000 ms, and the looper is then idled for 2 seconds so the window
        // ends and the found list is printed.
        health.scanBLEDevice(code, "", 2000, list -> System.out.println("scanBLEDevice -> " + list));
        meter.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        health.fetchBLEConnect(code, device.getDevice_sn(), deviceNo, null, new MiaoConnectBleListener() {
            public void onBleDataErr() {
                System.out.println("fetchBLEConnect -> onBleDataErr");
            }

            public void onBleStatusChange(int statusTag, String msg) {
                System.out.println("fetchBLEConnect -> onBleStatusChange " + statusTag + " " + msg);
            }

            public void onBleDeviceMsg(int msgTag, String msg) {
                System.out.println("fetchBLEConnect -> onBleDeviceMsg " + msgTag + " " + msg);
            }

            public <T extends DataBean> void onBleDataResponse(DataTypeEnum dataType, T data) {
                System.out.println("fetchBLEConnect -> onBleDataResponse " + dataType + " " + GSON.toJson(data));
            }
        });
        // The connect request is started and idled before the meter advertises and accepts the
        // link, which is the same order BluetoothJobsTest uses. The 1500 ms idle lets the link
        // settle before the reading is sent.
        shadowOf(Looper.getMainLooper()).idle();
        meter.advertise();
        meter.connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // flags, systolic 120, diastolic 80, mean 93 (mmHg), time stamp, pulse 72
        meter.notify(charUuid, new byte[]{0x1E, 120, 0, 80, 0, 93, 0, (byte) 0xE8, 0x07, 5, 1, 8, 30, 0, 72, 0});

        // start() is used here to reach the running server. Its records are keyed by the openId it
        // derived for this app and user.
        OpenServerStub server = OpenServerStub.start();
        String openId = server.openId(TestApp.APP_ID, "example-user");
        // The upload happens asynchronously, so this waits until at least one blood-pressure
        // record is stored.
        TestApp.await(() -> !server.records(openId, "bloodpress").isEmpty());
        System.out.println("upload -> the server holds " + server.records(openId, "bloodpress"));
        // The history covers the last 24 hours; 86400000 ms is one day.
        long now = System.currentTimeMillis();
        print("fetchApiDeviceData(" + DataTypeEnum.DATA_BLOOD_PRESSURE + ")", reply(MiaoQueryApiDataListener.class,
                l -> health.fetchApiDeviceData(device.getDevice_sn(), deviceNo, now - 86400000L, now, DataTypeEnum.DATA_BLOOD_PRESSURE, l)));
        // Disconnects every device so the meter's link does not outlive the run.
        health.disConnectAll();
    }
}
