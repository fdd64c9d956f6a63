/*
 * Maps a glucose meter's GATT operations onto one service, characteristic and descriptor through
 * DeviceInfo's generic helpers, and decodes its result frames. After service discovery it enables
 * characteristic notification and then the descriptor, in that order. parse turns a
 * space-separated hex frame of type 4 into JSON carrying the glucose value.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * $ 三诺WL_1血糖仪
 */
public class SanNuoGlucoseInfo extends DeviceInfo {
    private String deviceName = "Sinocare";
    private String deviceMac = "";

    private static final String MI_SERVICE_ID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_ID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * This is the standard Client Characteristic Configuration Descriptor UUID, written to switch
     * notifications on.
     */
    private static final String MI_SERVICE_CHAR_DES_ID = "00002902-0000-1000-8000-00805f9b34fb";


    public SanNuoGlucoseInfo(Context context) {
        this(context, null);
    }

    public SanNuoGlucoseInfo(Context context, MMBluetooth bluetooth) {
        super(context, bluetooth);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }


    /**
     * 显示数据
     */
    private String displayData(String s) {
        String rs = "0.0";
        if (null != s) {
            String[] strings = s.split(" ");
            String rawHex = strings[2] + strings[1];
            float f = Long.parseLong(rawHex, 16);
            float result = f * 0.005F;
            DecimalFormat decimalFormat = new DecimalFormat("###.0");
            rs = decimalFormat.format(result);
        }
        return rs;
    }

    /**
     * Parses a hex token and narrows it to a signed byte, so "FF" becomes -1 while "04" stays 4.
     */
    private static byte strToByte(String s) {
        return (byte) Integer.parseInt(s, 16);
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback callback) {
        BleLog.e(TAG, "enableNotificationOfCharacteristic ------------- ");
        super.enableNotificationOfCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback callback) {
        super.enableNotificationOfDescriptor(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback callback) {
        enableNotificationOfCharacteristic(callback);
        enableNotificationOfDescriptor(callback);
    }

    @Override
    public String parse(int uuid_type, String params) {
        BleLog.e(TAG, "UUID_TYPE==" + uuid_type + " 三诺WL_1血糖仪 数据解析 " + params);
        double glucoseValue = 0.0;
        JSONObject result = new JSONObject();
        // Only type 4 is decoded; any other type returns "{}".
        switch (uuid_type) {
            case 4:
                // The frame needs at least 13 tokens. Token 5 equal to 0x04 marks a glucose
                // result. Token 11 is the high byte and token 12 the low byte, in tenths, e.g. 00
                // 5A gives 9.0. Any other frame gives "{}".
                String[] strings = params.split(" ");
                String packageHead = strings[5];
                if (strToByte(packageHead) == 0x04) {
                    String highHex = strings[11];
                    String lowHex = strings[12];
                    BleLog.e(TAG, highHex + " " + strToByte(highHex) * 256L);
                    BleLog.e(TAG, lowHex + " " + Integer.parseInt(lowHex, 16));
                    // Both tokens are parsed with parseInt, so they combine as unsigned values,
                    // unlike the strToByte result logged above.
                    long high = Integer.parseInt(highHex, 16) * 256L;
                    int low = Integer.parseInt(lowHex, 16);
                    glucoseValue = (low + high) / 10.0;
                    BleLog.e("test", "test value==" + glucoseValue);
                } else {
                    break;
                }
                BleLog.e(TAG, " 三诺WL_1血糖仪 血糖值 " + glucoseValue);
                try {
                    result.put("deviceType", 4);
                    result.put("glucoseValue", glucoseValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return result.toString();
    }

    /**
     * This override and the three below forward to the base-class helpers with the same service
     * and characteristic, adding the descriptor where needed.
     */
    @Override
    public void readDataFromCharacteristic(IDeviceCallback callback) {
        super.readDataFromCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback callback) {
        super.readDataFromDescriptor(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback callback, byte[] data) {
        super.writeDataToCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, data);
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback callback, byte[] data) {
        super.writeDataToDescriptor(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID, data);
    }
}
