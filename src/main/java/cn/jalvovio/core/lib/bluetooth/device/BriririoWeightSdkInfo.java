/*
 * Bridges a Bluetooth LE body-fat scale to a vendor parsing SDK. SDK setup runs lazily on scan or
 * connect, guarded by isInit, which closeBluetoothGatt clears. Setup sends the person data and MAC
 * to the SDK and registers the listener. After service discovery, notifications are enabled and a
 * fat-and-unit command is written. Frames that parse() receives with type 4 go to the SDK handle.
 * The listener writes the SDK's hex replies back to the device and turns weight and
 * body-composition results into JSON for the stored IDeviceCallback.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.briririo.blesdk.business.BleParseFactory;
import com.briririo.blesdk.business.bean.MeasureResp;
import com.briririo.blesdk.business.bean.RequestData;
import com.briririo.blesdk.business.interf.IParseBack;

import org.json.JSONObject;

/**
 * 博思迈体脂仪对接
 */

public class BriririoWeightSdkInfo extends DeviceInfo {

    /**
     * Same service layout as the thermometer: commands go to Bo_WRITE_CHAR_ID, notifications come
     * from Bo_SERVICE_CHAR_DES_ID, and Bo_NOTIFY_CHAR_DES_ID is the descriptor written to enable
     * them.
     */
    private static final String Bo_SERVICE_ID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String Bo_SERVICE_CHAR_DES_ID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String Bo_NOTIFY_CHAR_DES_ID = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String Bo_WRITE_CHAR_ID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * Set by every write, notification and service-discovery call. The listener and write() read
     * it, so results arriving before any of those calls find it null and are not delivered.
     */
    private IDeviceCallback mIDeviceCallback;
    private String deviceName = "JustFit";
    private String deviceMac = "";

    /**
     * This is set once initBriririo() has configured the SDK and registered its callback. While it is
     * true, further initBriririo() calls do nothing.
     */
    public boolean isInit = false;

    public BriririoWeightSdkInfo(Context context) {
        this(context, null);
    }

    /**
     * The SDK is not set up here. scanBluetooth and connectDevice do it, so the personBean and
     * getDeviceMac() values present at scan or connect time are the ones sent to the SDK.
     */
    public BriririoWeightSdkInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);

    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback iDeviceCallback) {

    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback iDeviceCallback) {

    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback iDeviceCallback, byte[] data) {
        mIDeviceCallback = iDeviceCallback;
        super.writeDataToCharacteristic(iDeviceCallback, Bo_SERVICE_ID, Bo_WRITE_CHAR_ID, data);
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback iDeviceCallback, byte[] data) {
        mIDeviceCallback = iDeviceCallback;
        super.writeDataToDescriptor(iDeviceCallback, Bo_SERVICE_ID,
                Bo_WRITE_CHAR_ID, Bo_SERVICE_CHAR_DES_ID, data);
    }

    /**
     * 订阅notify
     *
     * @param iDeviceCallback
     */
    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
        super.enableNotificationOfCharacteristic(iDeviceCallback,
                Bo_SERVICE_ID, Bo_SERVICE_CHAR_DES_ID);
    }

    /**
     * 描述
     *
     * @param iDeviceCallback
     */
    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
        super.enableNotificationOfDescriptor(iDeviceCallback,
                Bo_SERVICE_ID, Bo_SERVICE_CHAR_DES_ID, Bo_NOTIFY_CHAR_DES_ID);
    }

    @Override
    public void closeBluetoothGatt() {
        super.closeBluetoothGatt();
        // Clearing the flag makes the next scan or connect run initBriririo again, with the person
        // data and MAC current at that moment.
        isInit = false;
    }

    @Override
    public void scanBluetooth(IScanCallback iScanCallback, long scanTime) {
        // The scan is started before SDK setup; once isInit is true, repeated scans skip setup
        // entirely.
        super.scanBluetooth(iScanCallback, scanTime);
        // 扫描蓝牙时初始化SDK
        initBriririo();
    }

    @Override
    public void connectDevice(MMBleGattCallback mmBleGattCallback, IScanCallback iScanCallback) {
        super.connectDevice(mmBleGattCallback, iScanCallback);
        // 连接蓝牙时初始化SDK
        initBriririo();
    }

    /**
     * 特征服务发现成功，订阅通知并设置测脂和单位
     *
     * @param iDeviceCallback
     */
    @Override
    public void onServicesDiscovered(IDeviceCallback iDeviceCallback) {
        // The fat-and-unit command is written only after both notification steps. The listener
        // logs its outcome under code 20003, and write() uses the callback stored just above.
        enableNotificationOfCharacteristic(iDeviceCallback);
        enableNotificationOfDescriptor(iDeviceCallback);
        mIDeviceCallback = iDeviceCallback;
        // 设置测脂和单位
        write(BleParseFactory.getHandle().parseFatAndUnit("1", "1"));
    }

    /**
     * 数据解析结果
     *
     * @param type
     * @param data
     * @return
     */
    @Override
    public String parse(int type, String data) {
        // This always returns "{}". Measurements reach mIDeviceCallback through the IParseBack
        // registered in initBriririo().
        JSONObject jsonObject = new JSONObject();
        switch (type) {
            //4=收到数据
            case 4:
                if (!TextUtils.isEmpty(data)) {
                    // Removes spaces and lowercases the frame before the SDK sees it, e.g. "AA 01
                    // FF" becomes "aa01ff".
                    data = data.toLowerCase().replace(" ", "");//去空格
                    // 测量后的数据
                    BleParseFactory.getHandle().parseFromBle(data);//数据解析接口
                }
                break;
            default:
                break;
        }
        return jsonObject.toString();
    }

    //-----------------Briririo 体脂称SDK 相关

    /**
     * 体脂称初始化参考dome
     */
    private void initBriririo() {
        if (!isInit) {
            // When personBean is null, only the MAC is set on the request sent to initData.
            RequestData datas = new RequestData();
            if (personBean != null) {
                datas.setUserid("" + personBean.getHeight());
                datas.setHeight("" + personBean.getHeight());
                datas.setAge("" + personBean.getAge());
                datas.setGender("" + personBean.getSex());
            }
            datas.setMac(getDeviceMac());
            BleParseFactory.getHandle().init("1", "0").initData(mContext.getApplicationContext(),
                    datas);
            // Codes 20001 and 20002 carry hex strings written straight back to the device. 20003
            // reports the setting result. 30001 and 30002 are measurements passed to
            // mIDeviceCallback. 10001 and 10002 are only logged.
            BleParseFactory.getHandle().initIParseBack(new IParseBack() {
                @Override
                public void parseResp(int code, Object obj) {
                    switch (code) {
                        case 10002:
                            BleLog.e(TAG, (String) obj);
                            break;
                        case 10001:
                            BleLog.e(TAG, "error:" + ((String) obj));
                            break;
                        case 20001:
                            BleLog.e(TAG, "to ble :" + ((String) obj));
                            write(((String) obj));
                            break;
                        case 20002:
                            BleLog.e(TAG, "to ble : " + ((String) obj));
                            write(((String) obj));
                            break;
                        case 20003:
                            // Only the exact string "00" counts as success; anything else, null
                            // included, logs the failure message.
                            if ("00".equals(((String) obj))) {
                                BleLog.e(TAG, "测脂或单位设置成功");
                            } else {
                                BleLog.e(TAG, "测脂或单位设置失败");
                            }
                            break;
                        case 30001://测量基本信息
                            BleLog.e(TAG, "测量体重是：" + obj);

                            // The basic result is sent with operationType 1, and the composition
                            // fields other than bmi are fixed at 0. The weight is the SDK float
                            // halved, e.g. 130.0 gives 65.0 kg.
                            JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("deviceType", 7);
                                jsonObj.put("operationType", 1);
                                if (obj != null)
                                    jsonObj.put("weight", ((float) obj) / 2);
                                jsonObj.put("unit", "kg");
                                jsonObj.put("bodyFat", 1);
                                // BMI divides the halved weight by the height in metres squared:
                                // 65 / (1.7 × 1.7) ≈ 22.49 for a height of 170. If personBean is
                                // null, the exception is caught below and the callback still gets
                                // the fields put before bmi.
                                jsonObj.put("bmi", (float) ((((float) obj) / 2) / (personBean.getHeight() / 100.0 * (personBean.getHeight() / 100.0))));
                                jsonObj.put("bone", 0);
                                jsonObj.put("inFat", 0);
                                jsonObj.put("water", 0);
                                jsonObj.put("muscle", 0);
                                jsonObj.put("bmr", 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (mIDeviceCallback != null) {
                                mIDeviceCallback.onParseCallback(0, jsonObj.toString(), true);
                            }
                            break;
                        case 30002://测量详细信息
                            MeasureResp bodyFatData = (MeasureResp) obj;
                            BleLog.e(TAG, "测量体脂是：" + bodyFatData.getBodyFat());
                            // The detailed result is sent with operationType 2. inFat takes
                            // getBodyFat, water takes getTbw and bmr takes getkCal, while bodyFat
                            // stays the constant 1.
                            JSONObject jsonObj2 = new JSONObject();
                            try {
                                jsonObj2.put("deviceType", 7);
                                jsonObj2.put("operationType", 2);
                                if (obj != null)
                                    jsonObj2.put("weight", bodyFatData.getWeight());
                                jsonObj2.put("unit", "kg");
                                jsonObj2.put("bodyFat", 1);
                                jsonObj2.put("inFat", bodyFatData.getBodyFat());
                                jsonObj2.put("bone", bodyFatData.getBone());
                                jsonObj2.put("water", bodyFatData.getTbw());
                                jsonObj2.put("bmi", bodyFatData.getBmi());
                                jsonObj2.put("bmr", bodyFatData.getkCal());
                                // Muscle is getBoneMuscle taken as a percentage of the weight,
                                // e.g. "40" and "65" give "26.0". A non-numeric string throws, and
                                // the empty catch lets the payload go out without muscle.
                                jsonObj2.put("muscle", "" + (Double.parseDouble(bodyFatData.getBoneMuscle())
                                        * Double.parseDouble(bodyFatData.getWeight()) / 100));
                            } catch (Exception e) {

                            }

                            // This is sent even if a put failed, carrying whatever fields were
                            // added before the failure.
                            if (mIDeviceCallback != null) {
                                mIDeviceCallback.onParseCallback(0, jsonObj2.toString(), true);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            isInit = true;
        }
    }

    /**
     * Turns the SDK's hex reply into bytes and writes them to the write characteristic. Write
     * exceptions are logged rather than thrown back into the SDK listener.
     */
    private void write(String hex) {
        byte[] data = hexStringToBytes(hex);
        try {
            super.writeDataToCharacteristic(mIDeviceCallback,
                    Bo_SERVICE_ID, Bo_WRITE_CHAR_ID, data);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Each pair of hex digits forms one byte, high digit first: "0a1f" becomes {0x0A, 0x1F}. An
     * odd trailing digit is dropped, and null or empty input returns null.
     */
    public byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4
                    | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * Returns the position of the character in the uppercase digit table, 0 to 15 for a hex digit;
     * the caller uppercases first so lowercase digits match.
     */
    private byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}
