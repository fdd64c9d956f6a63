/*
 * Drives a MoSDK body fat scale. onServicesDiscovered stores the IDeviceCallback and calls
 * connectMODevice. That first call initializes the SDK client, and once a token arrives the method
 * runs again to initialize the device by MAC and start weighing. isInit is shared by the token and
 * device listeners and decides which phase a call runs. Live weights and the final body analysis
 * from WeightStateListener become JSON sent to the stored callback, failures report
 * connectStateCallback(false), and personBean supplies the sex, age and height for weighing.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;

import com.zalsarel.android.api.DeviceInitListener;
import com.zalsarel.android.api.MoSDK;
import com.zalsarel.android.api.WeightStateListener;
import com.zalsarel.android.api.net.ClientTokenManager;
import com.zalsarel.android.api.net.dto.DTOGuestInfo;
import com.zalsarel.android.api.net.dto.DTOPersonalAnalyticsData;
import com.zalsarel.lib.core.BleScannerJB;

import org.json.JSONObject;

/**
 * @description MO体脂秤sdk
 */
public class MOSdkInfo extends DeviceInfo {

    /**
     * Client credentials sent to initializeClient whenever connectMODevice runs while isInit is
     * false.
     */
    private final static String clientId = "YOUR_CLIENT_ID";
    private final static String clientSecret = "YOUR_CLIENT_SECRET";
    /**
     * Default name handed to the base class in the constructor.
     */
    private String deviceName = "M1";
    /**
     * Left null and passed to the base in the constructor; connectMODevice reads the MAC from
     * getDeviceMac, not from this field.
     */
    private String deviceMac;
    /**
     * Kept so connectMODevice can reach the Application that MoSDK.getInstance takes.
     */
    private Context mContext;

    /**
     * False until a token arrives, and cleared again by a refused token or a failed device init,
     * so the next connectMODevice call starts over from client setup.
     */
    private boolean isInit = false;

    public MOSdkInfo(Context pContext) {
        this(pContext, null);
    }

    public MOSdkInfo(Context pContext, MMBluetooth pMMBluetooth) {
        super(pContext, pMMBluetooth);
        mContext = pContext;
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    /**
     * 处理设备解析后的数据
     *
     * @param pType               MMBleGattCallback中设备返回的状态值
     * @param pResponseFromDevice 设备返回的数据
     * @return String 完成解析后返回json数据, 不需要解析返回null
     */
    @Override
    public String parse(int pType, String pResponseFromDevice) {
        // Scale data never goes through parse; the WeightStateListener callbacks build and send
        // JSON directly.
        return null;
    }


    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback pIDeviceCallback) {
        this.mIDeviceCallback = pIDeviceCallback;
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback pIDeviceCallback) {
        this.mIDeviceCallback = pIDeviceCallback;
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback pIDeviceCallback) {
        this.mIDeviceCallback = pIDeviceCallback;
        Log.e(TAG ,"开始启动MO体脂秤连接");

        // Entry point for the whole SDK flow, reached once the generic connection reports services
        // discovered; the other callback overrides only store the callback.
        connectMODevice();
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback pIDeviceCallback) {
        this.mIDeviceCallback = pIDeviceCallback;
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback pIDeviceCallback) {
        this.mIDeviceCallback = pIDeviceCallback;
    }


    @Override
    public void writeDataToCharacteristic(IDeviceCallback pIDeviceCallback, byte[] pData) {
        this.mIDeviceCallback = pIDeviceCallback;
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback pIDeviceCallback, byte[] pData) {
        this.mIDeviceCallback = pIDeviceCallback;
    }


    private void connectMODevice() {
        // The SDK receives the MAC with its colons; a null MAC would make replaceAll below throw.
        final String initKey = getDeviceMac();
        // The application context is cast to Application because MoSDK.getInstance takes one.
        final MoSDK moSDK = MoSDK.getInstance((Application) this.mContext.getApplicationContext());
        // isInit changes only when the SDK calls one of these listener methods. The token may come
        // after initializeClient returns, so its arrival runs this method again to start weighing.
        if (!isInit) {
            moSDK.initializeClient(clientId, clientSecret, new ClientTokenManager.OnClientTokenExpirationListener() {
                @Override
                public void onTokenAvailable() {
                    Log.e(TAG, "mo sdk init ok!!!");
                    // Only the first token starts weighing; any later onTokenAvailable while
                    // isInit is still true does nothing.
                    if (!isInit) {
                        isInit = true;
                        connectMODevice();
                    }
                }

                @Override
                public void onTokenInvalid(int errorCode, String message) {
                    super.onTokenInvalid(errorCode, message);

                    Log.e(TAG, "mo sdk init error!!!");
                    // Cleared so a later connectMODevice call retries client setup instead of
                    // device setup.
                    isInit = false;
                    if (mIDeviceCallback != null) {
                        mIDeviceCallback.connectStateCallback(false);
                    }
                }
            });
            return;
        }

        if (isInit) {
            // Colons are stripped only for the emptiness check and the log: "::" becomes "", so
            // device setup is skipped, while initKey keeps its colons.
            String keyWithoutColons = initKey.replaceAll(":", "");
            Log.e(TAG, "initKey=" + keyWithoutColons);
            if (!TextUtils.isEmpty(keyWithoutColons)) {
                // The device listener only flips isInit; it neither starts nor stops weighing
                // itself.
                moSDK.initializeDevice(initKey, new DeviceInitListener() {
                    @Override
                    public void onDeviceInitFailure() {
                        // Failure clears isInit, so the next connectMODevice call begins again
                        // with initializeClient.
                        isInit = false;

                    }

                    @Override
                    public void onDeviceInitSuccess() {
                        isInit = true;
                    }
                });
            }
            // isInit was true on entry, so this is false only if onDeviceInitFailure has already
            // run. Otherwise startWeight follows with the current time in milliseconds as a
            // string, MALE for personBean sex 1 and FEMALE for any other value, and personBean's
            // age and height.
            if (!isInit) {
                if (mIDeviceCallback != null) {
                    mIDeviceCallback.connectStateCallback(false);

                }
                return;
            }

            //开始称重
            moSDK.startWeight(initKey, "" + System.currentTimeMillis(), personBean.getSex() == 1 ? DTOGuestInfo.Gender.MALE
                    : DTOGuestInfo.Gender.FEMALE, personBean.getAge(), personBean.getHeight(), new WeightStateListener() {
                @Override
                public void onIdle(BleScannerJB.ScaleMode scaleMode) {
                    Log.e(TAG, "等待上称");
                }

                @Override
                public void onWeightCompleted(int code, DTOPersonalAnalyticsData dtoPersonalAnalyticsData) {
                    String info = "称重完成：\n"
                            + "errorCode=" + code + "\n"
                            + "Weight:" + dtoPersonalAnalyticsData.getWeight() + "\n"
                            + "BasalMetabolism:" + dtoPersonalAnalyticsData.getBasalMetabolism() + "\n"
                            + "Bfp:" + dtoPersonalAnalyticsData.getBfp() + "\n"
                            + "Bmi:" + dtoPersonalAnalyticsData.getBmi() + "\n"
                            + "BodyBone:" + dtoPersonalAnalyticsData.getBodyBone() + "\n"
                            + "BodyMuscle:" + dtoPersonalAnalyticsData.getBodyMuscle() + "\n"
                            + "BodyWater:" + dtoPersonalAnalyticsData.getBodyWater() + "\n";

                    // operationType 1 marks the final result, against 0 for the live readings from
                    // onWeighting.
                    JSONObject result = new JSONObject();
                    try {
                        result.put("deviceType", 7);
                        result.put("operationType", 1);
                        // The scale reports grams, so 72500 becomes "72.5" in kg; weight goes out
                        // as a string while the body values are put as the SDK returns them.
                        result.put("weight", String.valueOf(dtoPersonalAnalyticsData.getWeight() / 1000.0)); // 体脂称发送的是 重量g
                        result.put("unit", "kg");
                        // bodyFat is always 1 in the final result; the live readings carry no such
                        // field.
                        result.put("bodyFat", 1);
                        result.put("bone", dtoPersonalAnalyticsData.getBodyBone()); //骨量
                        result.put("inFat", dtoPersonalAnalyticsData.getBfp());//脂肪率
                        result.put("water", dtoPersonalAnalyticsData.getBodyWater()); //水分含量
                        result.put("muscle", dtoPersonalAnalyticsData.getBodyMuscle());// 肌肉量
                        result.put("bmr", dtoPersonalAnalyticsData.getBasalMetabolism());//基础代谢
                    } catch (Exception e) {
                    }
                    if (mIDeviceCallback != null) {
                        // Same callback and arguments as the live readings; only the JSON fields
                        // tell the two apart.
                        mIDeviceCallback.onParseCallback(0, result.toString(), true);
                    }
                }

                @Override
                public void onWeighting(double v) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("deviceType", 7);
                        result.put("operationType", 0);
                        // The live value is used as given, with no gram conversion: 72.5 is sent
                        // as "72.5" with unit kg.
                        result.put("weight", "" + v);
                        result.put("unit", "kg");
                    } catch (Exception e) {
                    }
                    if (mIDeviceCallback != null) {
                        mIDeviceCallback.onParseCallback(0, result.toString(), true);
                    }
                }
            });

        }else{
            // A client without a token returns above; a refused token reports the same
            // disconnected state from onTokenInvalid, as when device setup fails.
            if (mIDeviceCallback != null) {
                mIDeviceCallback.connectStateCallback(false);

            }
        }
    }
}
