/*
 * Exercises the SDK's account, catalogue, binding and history calls against the in-process server
 * stub. Each test begins from TestApp.prepare() or Replies.newUser(), so it has an initialised SDK
 * and usually a registered user with a token. Calls go through MiaoHealth listeners. Replies.reply
 * turns the first callback into an array holding the callback name followed by its arguments, and
 * the assertions index into that array. upload() posts readings directly through ApiClient, as the
 * Bluetooth path does. The history test waits for the stub's stored record count before reading
 * anything back.
 */
package cn.jalvovio.core.lib;

import static cn.jalvovio.core.lib.Replies.health;
import static cn.jalvovio.core.lib.Replies.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import cn.jalvovio.core.lib.api.http.HttpCallback;
import cn.jalvovio.core.lib.codec.FileUtils;
import cn.jalvovio.core.lib.codec.HashIndex;
import cn.jalvovio.core.lib.config.OpenAuthConfig;
import cn.jalvovio.core.lib.http.ApiClient;
import cn.jalvovio.core.lib.http.ApiUrls;
import cn.jalvovio.core.lib.model.AllDeviceDataBeanImpl;
import cn.jalvovio.core.lib.model.NetPostParameter;
import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.listeners.MiaoBindListener;
import cn.jalvovio.lib.listeners.MiaoCheckBindListener;
import cn.jalvovio.lib.listeners.MiaoDeviceListListener;
import cn.jalvovio.lib.listeners.MiaoDeviceTypeListener;
import cn.jalvovio.lib.listeners.MiaoQueryApiDataListener;
import cn.jalvovio.lib.listeners.MiaoRegisterListener;
import cn.jalvovio.lib.listeners.MiaoUnBindAllListener;
import cn.jalvovio.lib.listeners.MiaoUnBindListener;
import cn.jalvovio.lib.listeners.MiaoUserDeviceListListener;
import cn.jalvovio.lib.model.AllDeviceDataBean;
import cn.jalvovio.lib.model.BindDeviceBean;
import cn.jalvovio.lib.model.BindDeviceListBean;
import cn.jalvovio.lib.model.BloodGlucoseBean;
import cn.jalvovio.lib.model.BloodPressureBean;
import cn.jalvovio.lib.model.DeviceBean;
import cn.jalvovio.lib.model.DeviceListBean;
import cn.jalvovio.lib.model.DeviceTypeBean;
import cn.jalvovio.lib.model.HeartBean;
import cn.jalvovio.lib.model.SleepBean;
import cn.jalvovio.lib.model.SlimmingBean;
import cn.jalvovio.lib.model.Spo2Bean;
import cn.jalvovio.lib.model.SportBean;
import cn.jalvovio.lib.model.TemperatureBean;
import cn.jalvovio.stub.server.OpenServerStub;

/** Issue 3, jobs 1 to 5 (job 7 is SignTest): account, catalogue, binding and history against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpenPlatformTest {

    @Test
    public void initSavesCredentialsFetchesConfigAndInstallsTheCheckedUpgradePackage() {
        Application app = TestApp.prepare();
        // Reads the SDK's own preference file to see what init stored.
        SharedPreferences sp = app.getSharedPreferences("MIAO_HEAL_SP", Context.MODE_PRIVATE);
        // Presetting "using" to -1 means the await below passes only once init has written the
        // value from the fetched config.
        sp.edit().putInt("using", -1).commit();
        MiaoCoreApplication.init(app, TestApp.APP_ID, TestApp.SECRET);
        assertEquals(TestApp.APP_ID, sp.getString("miao_open_app_id", null));
        // For the demo app the config sets "using" to 0. If it is never written, the wait fails
        // after 20 seconds.
        TestApp.await(() -> sp.getInt("using", -1) == 0);

        // A second app id whose config names package 7. Init then saves that package and stores
        // its path under uploadFile_7.
        MiaoCoreApplication.init(app, "upgrade_app", "upgrade_secret");
        TestApp.await(() -> sp.getInt("using", -1) == 7);
        File pkg = new File(sp.getString("uploadFile_7", ""));
        // The saved file's MD5 must equal the stub's package MD5, so a partial or altered file
        // fails the test.
        assertEquals(OpenServerStub.start().packageMd5(), FileUtils.computeMd5(pkg));

        // The package in use is not fetched again.
        pkg.delete();
        MiaoCoreApplication.init(app, "upgrade_app", "upgrade_secret");
        // Gives init up to 3 seconds to fetch the package again. The wait ends when the file
        // reappears or when time runs out, and only the missing file passes.
        long end = System.currentTimeMillis() + 3000;
        TestApp.await(() -> pkg.exists() || System.currentTimeMillis() > end);
        assertFalse(pkg.exists());
    }

    @Test
    public void registerSavesTheTokenAndCallsBeforeInitOrTokenAreRefused() {
        // With an empty id and secret the SDK counts as uninitialised, and register answers
        // onError with code 1001.
        OpenAuthConfig.setAppIdAndSecret(null, "", "");
        assertArrayEquals(new Object[]{"onError", 1001, "请先初始化"},
                reply(MiaoRegisterListener.class, l -> health().registerUserIdentity("someone", l)));

        // newUser re-inits and registers, so the stored id becomes the server's openId for this
        // app and user.
        String user = Replies.newUser();
        assertEquals(OpenServerStub.start().openId(TestApp.APP_ID, user), OpenAuthConfig.getId());
        // With the id and token cleared, calls that need a token answer with code 1002 in slot 1,
        // both for binding and for the catalogue.
        OpenAuthConfig.setIdAndToken(null, "", "");
        assertEquals(1002, reply(MiaoBindListener.class, l -> health().bindDevice("BP-23", "AA:BB", l))[1]);
        assertEquals(1002, reply(MiaoDeviceTypeListener.class, l -> health().fetchDeviceTypeList(l))[1]);
    }

    @Test
    public void catalogueListsTypesDevicesOfATypeAndSearchHits() {
        Replies.newUser();
        // Unchecked cast; slot 1 of the reply holds the type list.
        List<DeviceTypeBean> types = (List<DeviceTypeBean>) reply(MiaoDeviceTypeListener.class, l -> health().fetchDeviceTypeList(l))[1];
        // The stub catalogue has six types, and the fifth is the scale.
        assertEquals(6, types.size());
        assertEquals("Body fat scale", types.get(4).getType_desc());

        // Type 1, page 1: two devices in total, with the blood-pressure meter first.
        DeviceListBean page = (DeviceListBean) reply(MiaoDeviceListListener.class, l -> health().fetchDeviceList(1, 1, l))[1];
        assertEquals(2, page.getTotal());
        DeviceBean bp = (DeviceBean) page.getData().get(0);
        assertEquals("BP-23", bp.getDevice_sn());
        // The id the app hands back to scanBLEDevice/fetchBLEConnect picks the driver of connect_type.
        assertEquals(23, HashIndex.getIndex(bp.getDevcieId()));

        // Type 0 with a keyword; only the oximeter matches.
        DeviceListBean found = (DeviceListBean) reply(MiaoDeviceListListener.class, l -> health().fetchSearchDevice(0, "oximeter", l))[1];
        assertEquals(1, found.getData().size());
        assertEquals("OX-50", ((DeviceBean) found.getData().get(0)).getDevice_sn());
    }

    @Test
    public void bindCheckListAndUnbindAndAnotherUsersDeviceIsRefused() {
        // The owner registers first, so its token is the one in use while it binds. The same mac
        // is used for every check that follows.
        String owner = Replies.newUser();
        String mac = "AA:BB:CC:00:00:01";
        // The success callback carries the device number back.
        assertArrayEquals(new Object[]{"onBindDeviceSuccess", mac}, reply(MiaoBindListener.class, l -> health().bindDevice("BP-23", mac, l)));
        // checkDevice answers 1 when the caller holds the binding, 2 when another user holds it
        // and 0 when no one does, as the three checks in this test show.
        assertEquals(1, reply(MiaoCheckBindListener.class, l -> health().checkDevice("BP-23", mac, l))[1]);
        BindDeviceListBean mine = (BindDeviceListBean) reply(MiaoUserDeviceListListener.class, l -> health().fetchUserDeviceList(1, l))[1];
        assertEquals(mac, ((BindDeviceBean) mine.getData().get(0)).getDevice_no());

        // Now a second user: binding the same serial and number is refused with 40120.
        Replies.newUser();
        assertEquals(40120, reply(MiaoBindListener.class, l -> health().bindDevice("BP-23", mac, l))[1]);
        assertEquals(2, reply(MiaoCheckBindListener.class, l -> health().checkDevice("BP-23", mac, l))[1]);
        // The second user binds two other devices, so unbindAllDevice has several bindings to
        // remove; the stub then lists none for its openId.
        assertEquals("onBindDeviceSuccess", reply(MiaoBindListener.class, l -> health().bindDevice("SC-35", "scale-1", l))[0]);
        assertEquals("onBindDeviceSuccess", reply(MiaoBindListener.class, l -> health().bindDevice("TP-39", "thermo-1", l))[0]);
        assertEquals(1, reply(MiaoUnBindAllListener.class, l -> health().unbindAllDevice(l))[1]);
        assertEquals(0, OpenServerStub.start().bindings(OpenAuthConfig.getId()).size());

        // Registering the owner again switches the SDK's token back to that user. The owner then
        // unbinds, after which the check is 0.
        assertEquals("onSuccess", reply(MiaoRegisterListener.class, l -> health().registerUserIdentity(owner, l))[0]);
        assertEquals(1, reply(MiaoUnBindListener.class, l -> health().unbindDevice("BP-23", mac, l))[1]);
        assertEquals(0, reply(MiaoCheckBindListener.class, l -> health().checkDevice("BP-23", mac, l))[1]);
    }

    /** Sends an upload as the SDK's BLE path does (ApiClient.sendPostRequest with device_sn and encoded device_no). */
    static void upload(String url, int tag, String sn, String no, Object... fields) {
        // fields alternates keys and values, so its length must be even; an odd count makes
        // fields[i + 1] throw ArrayIndexOutOfBoundsException.
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_sn", sn);
        // device_no is URL-encoded the way the BLE path sends it, so the colons in AA:01 reach the
        // server encoded.
        params.put("device_no", URLEncoder.encode(no));
        for (int i = 0; i < fields.length; i += 2) params.put((String) fields[i], fields[i + 1]);
        NetPostParameter post = new NetPostParameter();
        // The health manager, cast to HttpCallback, receives the server's answer. The tag
        // identifies which upload the answer belongs to.
        post.setOnHttpResponseListener((HttpCallback) health());
        post.setParams(params);
        post.setTag(tag);
        post.setUrl(url);
        ApiClient.getInstance().sendPostRequest(post);
    }

    private static ArrayList<?> query(DataTypeEnum type, long from, long to) {
        // Every query uses the same serial and number as upload(). Slot 1 must echo the requested
        // type, and slot 2 is the list.
        Object[] r = reply(MiaoQueryApiDataListener.class, l -> health().fetchApiDeviceData("WB-34", "AA:01", from, to, type, l));
        assertEquals(type, r[1]);
        return (ArrayList<?>) r[2];
    }

    @Test
    public void historyOfEachTypeComesBackSortedAndAllDataMergesItPerDevice() {
        // A fresh user means its records start empty, so the count awaited below can be exact.
        String openId = OpenServerStub.start().openId(TestApp.APP_ID, Replies.newUser());
        // Base time one minute in the past; each measure_time is an offset from it, so the
        // expected order is known in advance.
        long t = System.currentTimeMillis() - 60000;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Sport and sleep carry a date string instead of a timestamp; yesterday is one day before
        // t.
        String today = day.format(new Date()), yesterday = day.format(new Date(t - 86400000L));
        // Blood pressure is uploaded newest first (t+2000, then t+1000), so the query must sort
        // them to return them oldest first.
        upload(ApiUrls.bloodPressUploadUrl, 10012, "WB-34", "AA:01", "heart_rate", 70, "high_press", 120, "low_press", 80, "measure_time", t + 2000);
        upload(ApiUrls.bloodPressUploadUrl, 10012, "WB-34", "AA:01", "heart_rate", 65, "high_press", 110, "low_press", 70, "measure_time", t + 1000);
        upload(ApiUrls.bloodGlucoseUploadUrl, 10009, "WB-34", "AA:01", "glucose_value", 5.6f, "measure_time", t);
        upload(ApiUrls.temperatureUploadUrl, 10016, "WB-34", "AA:01", "temperature", 36.6f, "measure_time", t);
        // The weight upload fills every body-composition field; fat_scale 2 is checked later.
        upload(ApiUrls.weightUploadUrl, 10014, "WB-34", "AA:01", "weight", 60.5, "fat_ratio", 20.1f, "muscle", 40f, "bone_mass", 2.5f,
                "metabolism", 1400f, "moisture", 55f, "bmi", 21.3f, "fat_scale", 2, "measure_time", t);
        upload(ApiUrls.sportUploadUrl, 10018, "WB-34", "AA:01", "steps", 900, "distance", 0.7, "calories", 30.0, "date_time", today);
        // Yesterday's sport record is uploaded after today's, yet it comes back first.
        upload(ApiUrls.sportUploadUrl, 10018, "WB-34", "AA:01", "steps", 5000, "distance", 3.5, "calories", 180.0, "date_time", yesterday);
        upload(ApiUrls.sleepUploadUrl, 10020, "WB-34", "AA:01", "duration", 420, "effect_duration", 400, "deep_time", 120, "light_time", 280, "date_time", today);
        // One heart upload packs two samples in a JSON string, the later one first. They come back
        // as two beans, 68 before 72.
        upload(ApiUrls.heartUploadUrl, 10022, "WB-34", "AA:01", "heart", "[{\"value\":72,\"time\":" + (t + 500) + "},{\"value\":68,\"time\":" + t + "}]");
        upload(ApiUrls.bloodOxygenUploadUrl, 10023, "WB-34", "AA:01", "blood_oxygen", 98, "heart_rate", 66, "measure_time", t + 3000);
        String[] kinds = {"bloodpress", "bloodglucose", "temperature", "weight", "sport", "sleep", "heart", "bloodoxygen"};
        // Posts complete asynchronously. The 11 expected records are 2 blood pressure, 1 glucose,
        // 1 temperature, 1 weight, 2 sport, 1 sleep, 2 heart samples and 1 SpO2.
        TestApp.await(() -> {
            int n = 0;
            for (String k : kinds) n += OpenServerStub.start().records(openId, k).size();
            return n == 11;
        });

        // The window runs from three days before t to one minute after it, covering yesterday's
        // date and every timestamp.
        long from = t - 3 * 86400000L, to = t + 60000;
        List<BloodPressureBean> bp = (List<BloodPressureBean>) query(DataTypeEnum.DATA_BLOOD_PRESSURE, from, to);
        // Ascending by measure time: 110 (t+1000), then 120 (t+2000).
        assertEquals(110, bp.get(0).getHigh_press());
        assertEquals(120, bp.get(1).getHigh_press());
        assertEquals(5.6f, ((BloodGlucoseBean) query(DataTypeEnum.DATA_BLOOD_GLUCOSE, from, to).get(0)).getGlucose_value(), 0.001);
        assertEquals(36.6f, ((TemperatureBean) query(DataTypeEnum.DATA_TEMPERATURE, from, to).get(0)).getTemperature(), 0.001);
        assertEquals(2, ((SlimmingBean) query(DataTypeEnum.DATA_SLIMMING, from, to).get(0)).getFat_scale());
        List<SportBean> sport = (List<SportBean>) query(DataTypeEnum.DATA_SPORT, from, to);
        assertEquals(yesterday, sport.get(0).getDate_time());
        assertEquals(900, sport.get(1).getSteps());
        assertEquals(400, ((SleepBean) query(DataTypeEnum.DATA_SLEEP, from, to).get(0)).getEffect_duration());
        List<HeartBean> heart = (List<HeartBean>) query(DataTypeEnum.DATA_HEART, from, to);
        assertEquals(68, heart.get(0).getHeart_rate());
        assertEquals(72, heart.get(1).getHeart_rate());
        assertEquals(98, ((Spo2Bean) query(DataTypeEnum.DATA_SPO2, from, to).get(0)).getBlood_oxygen());

        // DATA_ALL returns one merged bean for the device, with the lists of every kind.
        AllDeviceDataBean all = (AllDeviceDataBean) query(DataTypeEnum.DATA_ALL, from, to).get(0);
        assertEquals(2, all.getBlood_pressList().size());
        assertEquals(2, all.getSportList().size());
        // Two heart samples, plus the pulse of each blood-pressure and SpO2 record.
        assertEquals(5, all.getHeartList().size());
        BloodPressureBean first = all.getBlood_pressList().get(0);
        assertEquals("WB-34", first.getDevice_sn());
        assertEquals("AA:01", first.getDevice_no());
        // A round trip through a Parcel checks that the merged bean keeps the device number when
        // written and recreated.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) all).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AllDeviceDataBean copy = AllDeviceDataBeanImpl.CREATOR.createFromParcel(parcel);
        assertEquals("AA:01", copy.getBlood_pressList().get(0).getDevice_no());
    }
}
