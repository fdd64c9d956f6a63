/*
 * Describes a glucose meter over GATT, pinning the base class's read, write and notification calls
 * to one service, characteristic and descriptor UUID. On service discovery it enables notification
 * on the characteristic and then on its descriptor. parse decodes a 13-token hex packet into a
 * glucose reading returned as JSON with deviceType 4. The reading is a 16-bit field split over
 * tokens 10 and 11: a 4-bit exponent in the top hex digit and a 12-bit mantissa in the rest.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/***
 *  鱼跃血糖仪
 *
 */
public class YuwellGlucoseInfo extends DeviceInfo {
    private String deviceName = "Yuwell Glucose";
    /**
     * Empty rather than null, so setDeviceMac receives "".
     */
    private String deviceMac = "";
    private static final String MI_SERVICE_ID = "00001808-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_ID = "00002A18-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_DES_ID = "00002902-0000-1000-8000-00805f9b34fb";

    public YuwellGlucoseInfo(Context context) {
        this(context, null);
    }

    public YuwellGlucoseInfo(Context context, MMBluetooth mBluetooth) {
        super(context, mBluetooth);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    private String displayData(String byteData) {
        String str = "0.0";
        if (byteData != null) {
            //0x20,0x00,0x0B,0x00        09 2096   0B2018 62
            String[] valueArr = byteData.split(" ");
            String temp = valueArr[2] + valueArr[1];
            // 保留一位小数
            DecimalFormat df = new DecimalFormat("###.0");
            //变为浮点数时需要乘以0.005
            str = df.format(Long.parseLong(temp, 16) * 0.005f);
        }

        return str;
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback mIDeviceCallback) {
        BleLog.e(TAG, "enableNotificationOfCharacteristic ------------- ");
        super.enableNotificationOfCharacteristic(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback mIDeviceCallback) {
        super.enableNotificationOfDescriptor(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback mIDeviceCallback) {
        enableNotificationOfCharacteristic(mIDeviceCallback);
        // The descriptor is set up through enableNotificationOfDescriptor rather than by writing
        // an indication value directly.
        enableNotificationOfDescriptor(mIDeviceCallback);
    }

    @Override
    public String parse(int uuidType, String value) {
        BleLog.e(TAG, "UUID_TYPE==" + uuidType + " 鱼跃血糖仪 数据解析 " + value);
        JSONObject json = new JSONObject();
        // Any type other than 4 returns "{}".
        switch (uuidType) {
            case 4://血糖
                double bloodSugerValue = 0.0;
                String[] valuearr = value.split(" ");
                // Only a packet of exactly 13 tokens is decoded. Anything else gives "{}".
                if (valuearr != null && valuearr.length == 13) {
                    String str1 = valuearr[11];//高位
                    String str2 = valuearr[10];//低位
                    // The top hex digit d of the high token gives the exponent -(16 - d); e.g.
                    // "C0" gives -(16 - 12) = -4. Each token needs at least two characters or
                    // substring throws.
                    int exponent = -(16 - Integer.parseInt(str1.substring(0, 1), 16));
                    BleLog.e("test", "test exponent==" + exponent);
                    // The low digit of the high token plus the whole low token form a 12-bit
                    // mantissa: "C0" and "50" give "050", which is 80.
                    int mantissa = Integer.parseInt(str1.substring(1, 2) + str2, 16);
                    BleLog.e("test", "test baseValue==" + mantissa);
                    // Continuing the example, 80 * 10^-4 * 1000 = 8.0, which is stored as
                    // glucoseValue.
                    bloodSugerValue = mantissa * Math.pow(10, exponent) * 1000;//转换成读数
                    BleLog.e("test", "test value==" + bloodSugerValue);
                } else {
                    // This break leaves the switch itself, so no keys are put into the JSON.
                    break;
                }
                BleLog.e(TAG, " 鱼跃血糖仪 血糖值 " + bloodSugerValue);
                // A failed put is only printed; the JSON returned holds whatever keys were added
                // before it.
                try {
                    json.put("deviceType", 4);
                    json.put("glucoseValue", bloodSugerValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        return json.toString();
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback mIDeviceCallback) {
        super.readDataFromCharacteristic(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback mIDeviceCallback) {
        super.readDataFromDescriptor(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback mIDeviceCallback, byte[] values) {
        super.writeDataToCharacteristic(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, values);
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback mIDeviceCallback, byte[] values) {
        super.writeDataToDescriptor(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID, values);
    }
}
