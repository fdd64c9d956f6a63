/*
 * Wraps the shared BleManager observable so an app can scan for Bluetooth devices, connect with
 * the user's profile and receive measurements as typed beans. Callers get the singleton through
 * getInstance, which registers it as an observer of BleManager. scanBluetooth and connectDevice
 * store the caller's listener and initialise BleManager for a type before acting. BleManager then
 * calls update with a map whose "what" entry selects the event; data events carry a JSON string
 * that update turns into sport, sleep, blood pressure, glucose, temperature, body composition,
 * heart or blood-oxygen beans for the connect listener. Blood-oxygen readings are also buffered
 * and averaged when the connection drops.
 */
package cn.jalvovio.core.lib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.jalvovio.core.lib.bluetooth.BleManager;
import cn.jalvovio.core.lib.bluetooth.DeviceType;
import cn.jalvovio.core.lib.codec.AppUtils;
import cn.jalvovio.core.lib.model.BloodGlucoseBeanImpl;
import cn.jalvovio.core.lib.model.BloodPressureBeanImpl;
import cn.jalvovio.core.lib.model.HeartBeanImpl;
import cn.jalvovio.core.lib.model.SPO2BeanImpl;
import cn.jalvovio.core.lib.model.SleepBeanImpl;
import cn.jalvovio.core.lib.model.SlimmingBeanImpl;
import cn.jalvovio.core.lib.model.SportBeanImpl;
import cn.jalvovio.core.lib.model.TemperatureBeanImpl;
import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.listeners.MiaoConnectBleListener;
import cn.jalvovio.lib.listeners.MiaoScanBleListener;
import cn.jalvovio.lib.model.BloodGlucoseBean;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONObject;

/**
 * @function 封装蓝牙扫描, 连接设备, 接收数据
 */

public class MiaoBleManager implements Observer {
    /**
     * The BLE_TYPE codes are compared with the value initBleManager returns; only BLE_PLUGIN and
     * BLE_PLUGIN_NOT_SUPPORT lead to an actual scan or connect, and the value is handed back to
     * the caller unchanged either way.
     */
    public static final int BLE_TYPE_UNKNOWN = -1;
    public static final int BLE_TYPE_NOT_SUPPORT = 0;
    public static final int BLE_TYPE_BLE_PLUGIN = 1;
    public static final int BLE_TYPE_BLE_PLUGIN_NOT_SUPPORT = 2;
    public static final int BLE_TYPE_API_QR_CODE = 3;
    public static final int BLE_TYPE_API_AUTH = 4;
    public static final int BLE_TYPE_SPECIAL_API_QR_CODE = 5;

    public static final String BROADCAST_ACTION_BLE = "cn.funtlk.miao.action.ble";
    public static final String BROADCAST_ACTION_BLE_SPORT = "cn.funtlk.miao.action.ble.SPORT";
    public static final String BROADCAST_ACTION_BLE_SLEEP = "cn.funtlk.miao.action.ble.SLEEP";
    public static final String BROADCAST_ACTION_BLE_BLOOD_PREES = "cn.funtlk.miao.action.ble.BLOOD_PREES";
    public static final String BROADCAST_ACTION_BLE_BLOOD_GLUCOSE = "cn.funtlk.miao.action.ble.BLOOD_GLUCOSE";
    public static final String BROADCAST_ACTION_BLE_SLIMMING = "cn.funtlk.miao.action.ble.SLIMMING";
    public static final String BROADCAST_ACTION_BLE_TEMPERATURE = "cn.funtlk.miao.action.ble.TEMPERATURE";

    /**
     * The WHAT codes match the "what" entry of the map BleManager passes to update; the status
     * codes sent to onBleStatusChange reuse the same values.
     */
    public static final int WHAT_INT_BLUETOOTH_CONNECT_SUCCESS = 1; //蓝牙连接成功通知
    public static final int WHAT_INT_BLUETOOTH_SERVICE_DISCOVERED = 2; //蓝牙连接发现服务
    public static final int WHAT_INT_BLUETOOTH_CONNECT_FAILURE = 3; //蓝牙连接失败
    public static final int WHAT_INT_BLUETOOTH_SCAN = 4; //蓝牙扫描结果
    public static final int WHAT_INT_BLUETOOTH_CONNECT_STATIC = 5; //连接状态改变通知
    public static final int WHAT_INT_BLUETOOTH_DATA = 6; //接收到蓝牙的Data数据
    public static final int WHAT_INT_BLUETOOTH_OPEN_STATIC = 7; //蓝牙开关状态采集
    public static final int WHAT_INT_BLUETOOTH_BIND = 8; //绑定设备成功状态
    public static final int WHAT_INT_BLUETOOTH_DEVICE_MSG = 9; //接收到蓝牙的设备状态
    /**
     * Set by the first getInstance call and null until then.
     */
    private static MiaoBleManager bleManager;
    private final String TAG = getClass().getName();
    private BleManager bleManagerInterface;
    private Context context;
    private MiaoScanBleListener miaoScanBleListener;
    private MiaoConnectBleListener miaoConnectBleListener;
    /**
     * dataValueOld and miaoConnectBleListenerOld remember the last data string delivered and the
     * listener it went to, so an identical consecutive payload for the same listener is dropped.
     */
    private String dataValueOld;
    private MiaoConnectBleListener miaoConnectBleListenerOld;
    /**
     * hasSpo2Data is set by any blood-oxygen reading and cleared only on service discovery;
     * spo2DataList keeps at most the latest 10 readings for averaging.
     */
    private boolean hasSpo2Data = false;
    private ArrayList<SPO2BeanImpl> spo2DataList = new ArrayList<>();

    private MiaoBleManager() {
    }

    /**
     * Holder idiom: the JVM creates INSTANCE when InstanceHolder is first touched, which happens
     * inside getInstance.
     */
    private static class InstanceHolder {
        private static MiaoBleManager INSTANCE = new MiaoBleManager();
    }

    /**
     * Averages the buffered readings with integer division, so oxygen values 97, 98 and 98 give
     * 293 / 3 = 97, and sends the result as SEND_DATA_SPO2 stamped with the current time. Runs on
     * disconnect; neither the flag nor the buffer is reset here, so only a later service discovery
     * starts a fresh set.
     */
    private void checkSendSpo2Data() {
        if (hasSpo2Data && spo2DataList.size() > 0) {
            int blood_oxygen = 0;
            int heart_rate = 0;
            for (SPO2BeanImpl s : spo2DataList) {
                blood_oxygen += s.getBlood_oxygen();
                heart_rate += s.getHeart_rate();
            }

            SPO2BeanImpl impl = new SPO2BeanImpl();
            impl.setBlood_oxygen(blood_oxygen / spo2DataList.size());
            impl.setHeart_rate(heart_rate / spo2DataList.size());
            impl.setMeasure_time(System.currentTimeMillis());


            miaoConnectBleListener.onBleDataResponse(DataTypeEnum.SEND_DATA_SPO2, impl);
        }
    }


    /**
     * Only the first call stores a context and runs init; later calls return the same instance and
     * ignore their context argument.
     */
    public static MiaoBleManager getInstance(Context context) {
        if (bleManager == null) {
            bleManager = InstanceHolder.INSTANCE;
            bleManager.init(context);
        }
        return bleManager;
    }

    /**
     * 初始化并注册蓝牙状态监听
     */
    private void init(Context context) {
        // Kept so later scan and connect calls can pass it to initBleManager.
        this.context = context;
        bleManagerInterface = BleManager.getInstance();
        // Registration is what routes every BleManager event into update below.
        bleManagerInterface.addObserver(this);
    }

    /**
     * 检查设备连接
     */
    public int checkDeviceConnect(int bleType) {

        return bleManagerInterface.checkDeviceConnect(bleType);
    }

    /**
     * 连接设备
     */
    public int connectDevice(int bleType, String deviceMac, HashMap userInfo, MiaoConnectBleListener miaoConnectBleListener) {
        // Replaces any earlier listener, so all later status and data events go only to this one.
        this.miaoConnectBleListener = miaoConnectBleListener;
        int result = bleManagerInterface.initBleManager(context, bleType);

        // Defaults used when userInfo is null or lacks a key; with a null map the age stays 20 and
        // is not derived from the default birthday.
        int sex = 0;
        int height = 180;
        int weight = 60;
        String birthday = "1996-1-1";
        int age = 20;
        if (userInfo != null) {
            if (userInfo.containsKey("sex")) {
                // The cast unboxes an Integer; a value of another type throws ClassCastException
                // and a null value throws NullPointerException.
                sex = (int) userInfo.get("sex");
            }
            if (userInfo.containsKey("birthday")) {
                birthday = "" + userInfo.get("birthday");
            }
            if (userInfo.containsKey("height")) {
                height = (int) userInfo.get("height");
            }
            if (userInfo.containsKey("weight")) {
                weight = (int) userInfo.get("weight");
            }

            //计算年龄
            if (!TextUtils.isEmpty(birthday) && birthday.contains("-")) {
                String birthStrList[] = birthday.split("-");
                if (birthStrList != null && birthStrList.length >= 3) {
                    Calendar cal = Calendar.getInstance();
                    int yearNow = cal.get(Calendar.YEAR);
                    try {
                        age = yearNow - Integer.parseInt(birthStrList[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        //设置用户信息
        bleManagerInterface.setUserData(sex, height, birthday, age, weight);

        // Only the two plugin results trigger a connect; every other result is returned without
        // connecting.
        switch (result) {
            case MiaoBleManager.BLE_TYPE_BLE_PLUGIN_NOT_SUPPORT:
                bleManagerInterface.connectDevice(deviceMac);
                break;
            case MiaoBleManager.BLE_TYPE_BLE_PLUGIN:

                bleManagerInterface.connectDevice(deviceMac);
                break;
        }
        return result;
    }


    /**
     * 断开设备连接
     */
    public void disConnected() {
        bleManagerInterface.disConnected();
    }

    /**
     * 扫描蓝牙设备
     */
    public int scanBluetooth(int bleType, long scanSize, MiaoScanBleListener listener) {
        // Stored before scanning so results from update reach this listener; a later call replaces
        // it.
        this.miaoScanBleListener = listener;
        int result = bleManagerInterface.initBleManager(context, bleType);

        // As in connectDevice, only the two plugin results start a scan, using scanSize as given.
        switch (result) {
            case MiaoBleManager.BLE_TYPE_BLE_PLUGIN_NOT_SUPPORT:
                bleManagerInterface.scanBluetooth(scanSize);
                break;
            case MiaoBleManager.BLE_TYPE_BLE_PLUGIN:

                bleManagerInterface.scanBluetooth(scanSize);
                break;
        }
        return result;
    }

    /**
     * 停止扫描蓝牙设备
     */
    public void stopScan() {
        bleManagerInterface.stopScanBluetooth();
    }

    @Override
    public void update(Observable observable, Object object) {
        // The payload must be a HashMap with an integer "what"; a missing entry makes the unboxing
        // throw.
        if (observable instanceof BleManager) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> resultInfo = (HashMap<String, Object>) object;
            int what = (int) resultInfo.get("what");
            boolean isConnected;
            String dataValue;
            switch (what) {
                case WHAT_INT_BLUETOOTH_OPEN_STATIC:
                    final boolean open = (boolean) resultInfo.get("isOpen");
                    break;
                case WHAT_INT_BLUETOOTH_CONNECT_STATIC:
                    isConnected = (boolean) resultInfo.get("isConnected");
                    // Only a drop is reported; the averaged blood-oxygen result is sent before the
                    // interruption status.
                    if (!isConnected) {
                        checkSendSpo2Data();
                        if (miaoConnectBleListener != null) {
                            miaoConnectBleListener.onBleStatusChange(WHAT_INT_BLUETOOTH_CONNECT_STATIC, "连接中断");
                        }
                    }
                    break;
                case WHAT_INT_BLUETOOTH_SCAN:
                    // The result map holds one nested map per device with "name" and "mac"; each
                    // is flattened into a name/mac pair for the scan listener, in the map's
                    // iteration order.
                    HashMap<String, Object> result = (HashMap<String, Object>) resultInfo.get("result");
                    ArrayList<HashMap<String, String>> listScanResult = new ArrayList<>();
                    for (Map.Entry<String, Object> deviceData : result.entrySet()) {
                        HashMap<String, String> deviceInfo = new HashMap<String, String>();
                        deviceInfo.put("name", (String) ((HashMap<String, Object>) result.get(deviceData.getKey())).get("name"));
                        deviceInfo.put("mac", (String) ((HashMap<String, Object>) result.get(deviceData.getKey())).get("mac"));
                        listScanResult.add(deviceInfo);
                    }

                    if (miaoScanBleListener != null) {
                        miaoScanBleListener.onScanbleResponse(listScanResult);
                    }
                    break;
                case WHAT_INT_BLUETOOTH_CONNECT_FAILURE:
                    if (miaoConnectBleListener != null) {
                        miaoConnectBleListener.onBleStatusChange(WHAT_INT_BLUETOOTH_CONNECT_FAILURE, "连接失败");
                    }
                    break;
                case WHAT_INT_BLUETOOTH_CONNECT_SUCCESS:
                    if (miaoConnectBleListener != null) {
                        miaoConnectBleListener.onBleStatusChange(WHAT_INT_BLUETOOTH_CONNECT_SUCCESS, "连接成功");
                    }
                    break;
                case WHAT_INT_BLUETOOTH_SERVICE_DISCOVERED:
                    // A newly discovered service starts a fresh blood-oxygen session so averages
                    // never mix readings from earlier connections.
                    spo2DataList.clear();
                    hasSpo2Data = false;
                    if (miaoConnectBleListener != null) {
                        miaoConnectBleListener.onBleStatusChange(WHAT_INT_BLUETOOTH_SERVICE_DISCOVERED, "发现服务");
                    }
                    break;
                case WHAT_INT_BLUETOOTH_BIND:
                    // A bind result goes to the scan listener as a single entry whose name and mac
                    // are both the bound id.
                    HashMap<String, Object> resultBind = (HashMap<String, Object>) resultInfo.get("result");

                    String id = (String) resultBind.get("id");
                    ArrayList<HashMap<String, String>> listBind = new ArrayList<>();
                    HashMap<String, String> deviceBindInfo = new HashMap<String, String>();
                    deviceBindInfo.put("name", id);
                    deviceBindInfo.put("mac", id);
                    listBind.add(deviceBindInfo);

                    if (miaoScanBleListener != null) {
                        miaoScanBleListener.onScanbleResponse(listBind);
                    }
                    break;
                case WHAT_INT_BLUETOOTH_DATA:

                    if (miaoConnectBleListener != null) {
                        // Data that arrives while no connect listener is set is discarded and not
                        // remembered for de-duplication.
                        dataValue = (String) resultInfo.get("dataValue");

                        //去重复
                        if (!TextUtils.isEmpty(dataValueOld)
                                && dataValueOld.equals(dataValue)
                                && miaoConnectBleListenerOld != null
                                && miaoConnectBleListenerOld.equals(miaoConnectBleListener)) {
                            return;
                        }
                        // A payload equal to the previous one for the same listener returns from
                        // update before this point, so repeats never reach the listener; an empty
                        // previous value never causes a drop.
                        dataValueOld = dataValue;
                        miaoConnectBleListenerOld = miaoConnectBleListener;

                        try {
                            // Text that is not a JSON object throws here and is reported through
                            // onBleDataErr in the catch block.
                            JSONObject json = new JSONObject(dataValue);
                            // optInt yields 0 when deviceType is absent; values matching no branch
                            // below and not -1 are ignored without any callback.
                            int deviceType = json.optInt("deviceType");
                            Log.e("devuser", "deviceType:" + deviceType);
                            if (deviceType == DeviceType.SPORT) {
                                Log.e("devuser", "deviceType:" + deviceType);
                                SportBeanImpl sport = new SportBeanImpl();
                                sport.setSteps(json.optInt("step", 0));
                                sport.setCalories(json.optDouble("calorie", 0));
                                sport.setDistance(json.optDouble("dist", 0));
                                // date_time is the phone's current day formatted as yyyy-MM-dd,
                                // not a time sent by the device.
                                sport.setDate_time(AppUtils.formatTimestamp(System.currentTimeMillis() + "", "yyyy-MM-dd"));
                                miaoConnectBleListener.onBleDataResponse(DataTypeEnum.DATA_SPORT, sport);

                            } else if (deviceType == DeviceType.SLEEP) {
                                SleepBeanImpl sleep = new SleepBeanImpl();
                                int deepSleep = json.optInt("deepSleep", 0);
                                int lightSleep = json.optInt("lightSleep", 0);
                                int effectDuration = json.optInt("effectDuration", 0);
                                int duration = json.optInt("duration", 0);
                                int takeOff = json.optInt("takeOff", 0);
                                sleep.setEffect_duration(effectDuration);
                                sleep.setDuration(duration);
                                sleep.setDeep_time(deepSleep);
                                sleep.setLight_time(lightSleep);
                                sleep.setDate_time(AppUtils.formatTimestamp(System.currentTimeMillis() + "", "yyyy-MM-dd"));

                                // Unlike the other beans, the measure time comes from the
                                // payload's startMinutes value as given, not from the clock.
                                sleep.setMeasure_time(json.optLong("startMinutes"));


                                miaoConnectBleListener.onBleDataResponse(DataTypeEnum.DATA_SLEEP, sleep);
                            } else if (deviceType == DeviceType.BLOOD_PREES) {
                                BloodPressureBeanImpl bloodPressure = new BloodPressureBeanImpl();
                                bloodPressure.setHigh_press(json.optInt("gaoya", 0));
                                bloodPressure.setLow_press(json.optInt("diya", 0));
                                bloodPressure.setHeart_rate(json.optInt("xinlv", 0));
                                bloodPressure.setMeasure_time(System.currentTimeMillis());
                                miaoConnectBleListener.onBleDataResponse(DataTypeEnum.DATA_BLOOD_PRESSURE, bloodPressure);
                            } else if (deviceType == DeviceType.BLOOD_GLUCOSE) {
                                // optDouble without a default yields NaN when the key is absent,
                                // and NaN < 1000 is false, so a missing value is skipped just like
                                // values of 1000 or more.
                                float glucoseValue = (float) json.optDouble("glucoseValue");
                                if (glucoseValue < 1000) {
                                    BloodGlucoseBean bloodGlucose = new BloodGlucoseBeanImpl();
                                    bloodGlucose.setGlucose_value(glucoseValue);
                                    bloodGlucose.setMeasure_time(System.currentTimeMillis());
                                    miaoConnectBleListener.onBleDataResponse(DataTypeEnum.DATA_BLOOD_GLUCOSE, bloodGlucose);
                                }
                            } else if (deviceType == DeviceType.TEMPERATURE) {
                                TemperatureBeanImpl temperature = new TemperatureBeanImpl();
                                temperature.setTemperature((float) json.optDouble("temperature", 0));
                                temperature.setMeasure_time(System.currentTimeMillis());
                                miaoConnectBleListener.onBleDataResponse(DataTypeEnum.DATA_TEMPERATURE, temperature);
                            } else if (deviceType == DeviceType.SLIMMING) {
                                int operationType = json.optInt("operationType", -1);
                                // Only operation types 0, 1 and 2 are reported; a missing key
                                // defaults to -1 and the payload is dropped.
                                if ((operationType == 0 || operationType == 1 || operationType == 2)) {
                                    SlimmingBeanImpl slimming = new SlimmingBeanImpl();
                                    slimming.setBone_mass((float) json.optDouble("bone", 0));
                                    slimming.setFat_ratio((float) json.optDouble("inFat", 0));
                                    // The stored scale is bodyFat plus one, so a payload value of
                                    // 2 is stored as 3.
                                    slimming.setFat_scale(json.optInt("bodyFat", 0) + 1);

                                    slimming.setOperationType(operationType);

                                    slimming.setMoisture((float) json.optDouble("water", 0));

                                    double originalDouble = json.optDouble("weight", 0);
                                    // Rounds weight to two decimals by formatting and parsing
                                    // back, so 65.456 becomes 65.46; Locale.US forces a dot
                                    // separator, which keeps parseDouble working on phones set to
                                    // a locale that uses a comma.
                                    DecimalFormat decimalFormat = new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US));
                                    slimming.setWeight(Double.parseDouble(decimalFormat.format(originalDouble)));

                                    slimming.setMuscle((float) json.optDouble("muscle", 0));
                                    slimming.setMetabolism((float) json.optDouble("bmr", 0));
                                    slimming.setBmi((float) json.optDouble("bmi", 0));
                                    slimming.setMeasure_time(System.currentTimeMillis());
                                    miaoConnectBleListener.onBleDataResponse(DataTypeEnum.DATA_SLIMMING, slimming);
                                }
                            } else if (deviceType == DeviceType.HEART) {
                                HeartBeanImpl heart = new HeartBeanImpl();
                                // This payload uses the key "HeartRate", while blood-oxygen
                                // payloads use "heartRate"; a missing key yields 0.
                                heart.setHeart_rate(json.optInt("HeartRate"));
                                heart.setMeasure_time(System.currentTimeMillis());
                                miaoConnectBleListener.onBleDataResponse(DataTypeEnum.DATA_HEART, heart);
                            } else if (deviceType == DeviceType.SPO2)//血氧
                            {
                                // Each reading is both forwarded at once and buffered for the
                                // average; the 11th reading evicts the oldest, keeping the list at
                                // 10.
                                hasSpo2Data = true;
                                SPO2BeanImpl spo2 = new SPO2BeanImpl();
                                spo2.setBlood_oxygen(json.optInt("spO2"));
                                spo2.setHeart_rate(json.optInt("heartRate"));
                                spo2.setMeasure_time(System.currentTimeMillis());
                                spo2DataList.add(spo2);

                                if (spo2DataList.size() > 10) {
                                    spo2DataList.remove(0);
                                }

                                miaoConnectBleListener.onBleDataResponse(DataTypeEnum.DATA_SPO2, spo2);
                            } else if (deviceType == -1) {
                                miaoConnectBleListener.onBleDataErr();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Parse errors and other exceptions thrown in the branches above are
                            // reported the same way as a -1 device type.
                            miaoConnectBleListener.onBleDataErr();
                        }
                    }
                    break;
                case WHAT_INT_BLUETOOTH_DEVICE_MSG:
                    if (miaoConnectBleListener != null) {
                        // Code and message are forwarded exactly as BleManager supplied them.
                        int code = (int) resultInfo.get("code");
                        String msg = (String) resultInfo.get("msg");
                        miaoConnectBleListener.onBleDeviceMsg(code, msg);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
