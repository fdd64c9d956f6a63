/*
 * Bridges a Bluetooth LE thermometer to a vendor parsing SDK. After service discovery,
 * notifications are enabled on the notify characteristic. Each received frame that parse() gets
 * with type 4 is normalised and passed to the SDK's thermometer handle. The SDK answers through
 * the IParseBack registered in the constructor: that listener writes the SDK's hex replies back to
 * the write characteristic and sends real-time temperatures to the stored IDeviceCallback as JSON.
 * mIDeviceCallback is the shared state joining the GATT calls, the listener and write().
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.briririo.blesdk.business.BleParseFactory;
import com.briririo.blesdk.business.bean.CommonSetBean;
import com.briririo.blesdk.business.bean.TempBean;
import com.briririo.blesdk.business.bean.TherConnectBean;
import com.briririo.blesdk.business.bean.TherHistoryBean;
import com.briririo.blesdk.business.bean.TherRealTimeBean;
import com.briririo.blesdk.business.interf.IParseBack;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 博思迈测温枪   参考demo
 */

public class BriririoThermometerSdkInfo extends DeviceInfo {

    /**
     * The four UUIDs address one GATT service: Bo_WRITE_CHAR_ID receives outgoing commands,
     * Bo_SERVICE_CHAR_DES_ID is the characteristic whose notifications are enabled, and
     * Bo_NOTIFY_CHAR_DES_ID is the descriptor written on it to switch those notifications on.
     */
    private static final String Bo_SERVICE_ID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String Bo_SERVICE_CHAR_DES_ID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String Bo_NOTIFY_CHAR_DES_ID = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String Bo_WRITE_CHAR_ID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * Built and registered with the SDK thermometer handle once per instance; the null check in
     * initBriririo stops a second call from registering another listener.
     */
    private IParseBack iParseBack;
    /**
     * The most recent callback handed to a write, notification or service-discovery call. The
     * listener reports readings to it and write() passes it on, so it stays null until one of
     * those calls has run.
     */
    private IDeviceCallback mIDeviceCallback;
    private String deviceName = "Briririo";
    private String deviceMac = "";

    private Handler mHandler = new Handler();

    public BriririoThermometerSdkInfo(Context context) {
        this(context, null);
    }

    /**
     * The SDK listener is registered here, so the handle already has it before parse() forwards
     * the first frame.
     */
    public BriririoThermometerSdkInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
        initBriririo();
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
    }

    /**
     * 特征服务发现成功，订阅通知
     *
     * @param iDeviceCallback
     */
    @Override
    public void onServicesDiscovered(IDeviceCallback iDeviceCallback) {
        // Enables the characteristic's notifications first and then writes its descriptor. Both
        // calls already store the callback, so the assignment after them only repeats it.
        enableNotificationOfCharacteristic(iDeviceCallback);
        enableNotificationOfDescriptor(iDeviceCallback);
        mIDeviceCallback = iDeviceCallback;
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
        // Nothing is ever put into this object, so parse returns "{}" for every type; readings
        // leave through the SDK listener instead.
        JSONObject jsonObject = new JSONObject();
        switch (type) {
            //4=收到数据
            case 4:
                if (!TextUtils.isEmpty(data)) {
                    // The SDK gets one continuous lowercase string, e.g. "AA 01 FF" becomes
                    // "aa01ff".
                    data = data.toLowerCase().replace(" ", "");//去空格
                    BleLog.e(TAG, " parse 2-Briririo-----data " + data);
                    BleParseFactory.getTherHandle().parseFromBle(data);//数据解析接口
                }
                break;
            default:
                break;
        }
        return jsonObject.toString();
    }

    //-----------------Briririo 测温枪SDK 相关

    /**
     * 测温枪初始化参考dome
     */
    private void initBriririo() {
        //设置回调
        if (iParseBack == null) {
            iParseBack = new IParseBack() {
                @Override
                public void parseResp(int code, Object data) {
                    // Codes 20001, 21002 and 21003 each carry a reply from getParse() that is
                    // written back to the device. Codes 21004 and 10001 are only logged, and any
                    // other code is ignored.
                    switch (code) {
                        case 10001:
                            BleLog.e(TAG, " error 数据错误" + data);
                            break;
                        case 20001://连接命令返回
                            TherConnectBean connectBean = (TherConnectBean) data;
                            BleLog.e(TAG, " to ble: 连接命令返回" + connectBean.getParse());
                            BleLog.e(TAG, connectBean.toString());
                            write(connectBean.getParse());
                            break;
                        case 21002://实时温度
                            TherRealTimeBean therRealTimeBean = (TherRealTimeBean) data;
                            BleLog.e(TAG, "to ble:实时温度" + therRealTimeBean.getParse());
                            BleLog.e(TAG, therRealTimeBean.getTempObj().getTemp() + "  " + therRealTimeBean.getTempObj().getTime());

                            try {
                                // The payload carries deviceType 5 and the temperature as a string
                                // because of the "" concatenation, e.g. a reading of 36.5 gives
                                // "36.5".
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("deviceType", 5);
                                jsonObject.put("temperature", "" + therRealTimeBean.getTempObj().getTemp());
                                BleLog.e(TAG, "mIDeviceCallback======" + mIDeviceCallback);
                                if (mIDeviceCallback != null) {
                                    mIDeviceCallback.onParseCallback(0, jsonObject.toString(), true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The reply is written outside the try, so it still goes out if
                            // building the JSON fails.
                            write(therRealTimeBean.getParse());
                            break;
                        case 21003://历史温度
                            TherHistoryBean therHistoryBean = (TherHistoryBean) data;
                            BleLog.e(TAG, "to ble:历史温度" + therHistoryBean.getParse());
                            // History entries are only logged; none of them reach
                            // mIDeviceCallback.
                            List<TempBean> tempBeans = therHistoryBean.getTempList();
                            for (int i = 0; i < tempBeans.size(); i++) {
                                BleLog.e(TAG, tempBeans.get(i).getTemp() + "  " + tempBeans.get(i).getTime());
                            }
                            write(therHistoryBean.getParse());
                            break;
                        case 21004://设置返回
                            CommonSetBean commonSetBean = (CommonSetBean) data;
                            if (commonSetBean.isOk()) {
                                BleLog.e(TAG, "设置成功");
                            } else {
                                BleLog.e(TAG, "设置失败");
                            }
                            break;
                    }
                }
            };
            BleParseFactory.getTherHandle().initIParseBack(iParseBack);
        }
    }

    /**
     * Converts the SDK's hex reply to bytes and writes them to the write characteristic with the
     * stored callback. Exceptions from the write are logged rather than thrown, so a failed reply
     * does not escape into the SDK listener.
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
     * Each pair of hex digits becomes one byte, high digit first: "0a1f" is uppercased to "0A1F"
     * and gives {0x0A, 0x1F}. The length is halved with integer division, so a trailing odd digit
     * is dropped. Null or empty input returns null.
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

    private byte charToByte(char c) {
        // Returns the character's position in the uppercase digit table, 0 to 15 for a hex digit;
        // hexStringToBytes uppercases first so lowercase digits match.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}
