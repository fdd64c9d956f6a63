/*
 * Talks to a glucose meter over one GATT service and characteristic and turns its notifications
 * into JSON readings. onServicesDiscovered stores the device callback and then turns on
 * notification for the characteristic and for its descriptor. parse then receives each
 * notification as space-separated hex tokens. A handshake frame gets a fixed reply written back to
 * the same characteristic. Any other frame is decoded from tokens 1 and 2 through displayData.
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
 * 柯诺血糖仪
 */
public class CarenovoGlucoseInfo extends DeviceInfo {

    /**
     * Field initializers run after super(...) returns, so the constructor hands this value, not
     * null, to setDeviceName.
     */
    private String deviceName = "Carenovo";
    private String deviceMac = "";

    private static final String MI_SERVICE_ID = "0000ffe0-0000-1000-8000-00805f9b34fb";

    private static final String MI_SERVICE_CHAR_ID = "0000ffe1-0000-1000-8000-00805f9b34fb";

    /**
     * Descriptor UUID, passed together with the service and characteristic above to every
     * descriptor call in this class.
     */
    private static final String MI_SERVICE_CHAR_DES_ID = "00002902-0000-1000-8000-00805f9b34fb";

    public CarenovoGlucoseInfo(Context context) {
        this(context, null);
    }

    public CarenovoGlucoseInfo(Context context, MMBluetooth bluetooth) {
        super(context, bluetooth);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    /**
     * 柯诺血糖仪数据求算
     *
     * @param sourceStr 空格分隔的十六进制字节
     */
    private String displayData(String sourceStr) {
        float tgMMOLValue;
        // Returned unchanged when sourceStr is null, and parse then reads it as 0.0.
        String strDisplay = "0.0";
        if (sourceStr != null) {
            // Needs at least three tokens. The token at index 2 goes in front of the one at index
            // 1, so it becomes the high-order byte of the hex number. For example, "AA 10 27"
            // gives "2710" = 10000, and 10000 * 0.005 = 50.0, formatted as "50.0".
            String[] strArray = sourceStr.split(" ");
            String valueL = strArray[2];
            String valueH = strArray[1];
            // With the pattern "###.0" a value below 1 has no leading zero: 100 * 0.005 formats as
            // ".5", which Float.parseFloat in parse still reads as 0.5.
            DecimalFormat decimalFormat = new DecimalFormat("###.0");
            String strAllValueH = valueL + valueH;
            long valueInt = Long.parseLong(strAllValueH, 16);
            tgMMOLValue = valueInt * 0.005f;
            strDisplay = decimalFormat.format(tgMMOLValue);
        }
        return strDisplay;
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
    public void onServicesDiscovered(IDeviceCallback mIDeviceCallback) {
        // Stored first because parse sends its handshake reply through this callback.
        this.mIDeviceCallback = mIDeviceCallback;
        // Notification on the characteristic is set up before the descriptor write, both on the
        // same service and characteristic.
        enableNotificationOfCharacteristic(mIDeviceCallback);
        enableNotificationOfDescriptor(mIDeviceCallback);
    }

    @Override
    public String parse(int type, String data) {
        BleLog.e(TAG, "UUID_TYPE==" + type + " 柯诺血糖仪 数据解析 " + data);
        float glucoseValue = 0;
        JSONObject jsonObject = new JSONObject();
        switch (type) {
            case 4:
                String[] strArray = data.split(" ");
                // Only frames of exactly 20 space-separated tokens are checked for the handshake.
                // Any other frame is read as a result below.
                if (strArray != null && strArray.length == 20) {
                    //判断返回数据是否是血糖数据
                    String sourceStr2 = strArray[2];
                    String sourceStr3 = strArray[3];
                    String sourceStr4 = strArray[4];
                    String sourceStr5 = strArray[5];

                    // This matches if index 2 or 3 matches and index 4 or 5 matches, so one
                    // matching token from each pair is enough. A handshake carries no reading.
                    if ((("30".equals(sourceStr2)) || ("39".equals(sourceStr3))) && (("31".equals(sourceStr4)) || ("30".equals(sourceStr5)))) {
                        // Fixed 20-byte reply, written to the same characteristic through the
                        // callback stored by onServicesDiscovered.
                        byte[] data2 = new byte[]{0x41, 0x41, 0x30, 0x41, 0x31, 0x30, 0x30, 0x43, 0x38, 0x30, 0x30,
                                0x31, 0x32, 0x44, 0x33, 0x43, 0x34, 0x42, 0x35, 0x41};
                        BleLog.e(TAG, " 柯诺血糖仪 写入数据 " + resolveData(data2));
                        writeDataToCharacteristic(mIDeviceCallback, data2);
                        break;
                    }
                }

                // Every non-handshake frame lands here, whatever its length, so it must still hold
                // at least three tokens for displayData.
                glucoseValue = Float.parseFloat(displayData(data));
                BleLog.e(TAG, " 柯诺血糖仪 血糖值 " + glucoseValue);

                try {
                    // deviceType repeats the type argument, so it is 4 on this path.
                    jsonObject.put("deviceType", type);
                    jsonObject.put("glucoseValue", glucoseValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
        // A type other than 4, or a handshake, returns "{}".
        return jsonObject.toString();
    }

    /**
     * Reads and writes use the same service and characteristic that notifications come from.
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
