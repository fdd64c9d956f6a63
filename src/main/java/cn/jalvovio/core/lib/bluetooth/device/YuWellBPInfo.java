/*
 * Describes a blood pressure monitor reached over plain GATT. Each read, write and notification
 * call of the base class is pinned to the one service, characteristic and descriptor UUID held
 * here. On service discovery, notification is enabled on the characteristic and the indication
 * value is written to its descriptor. Measurement packets of type 4 are then decoded by parse from
 * a string of space-separated hex byte tokens into JSON with deviceType 3.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import org.json.JSONException;
import org.json.JSONObject;

/***
 *  鱼跃血压仪
 *
 */
public class YuWellBPInfo extends DeviceInfo {

    private String deviceName = "Yuwell BloodPressure";
    /**
     * Never assigned here, so the constructor passes null to setDeviceMac.
     */
    private String deviceMac;
    //检测血压的 属性值
    private static final String MI_SERVICE_ID = "00001810-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_ID = "00002a35-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_DES_ID = "00002902-0000-1000-8000-00805f9b34fb";

    public YuWellBPInfo(Context context) {
        this(context, null);
    }

    public YuWellBPInfo(Context context, MMBluetooth mBluetooth) {
        super(context, mBluetooth);
        // Field initializers run once super returns, so deviceName already holds its literal when
        // it is passed on here.
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    //转换  16进制-------》10进制   0-255
    private static int getInt(String paramString) {
        // Reads one token as hex, e.g. "7F" gives 127; a token that is not hex throws
        // NumberFormatException.
        return Integer.parseInt(paramString, 16);
    }

    //转换  16进制-------》byte
    private static byte getbyte(String paramString) {
        return (byte) Integer.parseInt(paramString, 16);
    }


    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback mIDeviceCallback) {
        super.enableNotificationOfCharacteristic(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback mIDeviceCallback) {
        super.enableNotificationOfDescriptor(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }


    @Override
    public void onServicesDiscovered(final IDeviceCallback mIDeviceCallback) {
        enableNotificationOfCharacteristic(mIDeviceCallback);
        // ENABLE_INDICATION_VALUE is inherited; the write goes to the descriptor UUID through the
        // override below, after notification is enabled on the characteristic.
        writeDataToDescriptor(mIDeviceCallback, ENABLE_INDICATION_VALUE);

    }


    @Override
    public String parse(int uuidType, String value) {
        JSONObject json = new JSONObject();
        // Only type 4 is decoded; any other type returns "{}".
        switch (uuidType) {
            case 4://血压
//                "AC7F1004 2130C7C7 10809516 0BBE0C52 4F125C03 0060005A 25070800 "
                BleLog.e(TAG, " parse ------ data " + value);
                // Tokens are split on single spaces, so the packet needs at least 16 tokens or
                // reading index 15 throws ArrayIndexOutOfBoundsException.
                String[] valuearr = value.split(" ");

                //收缩压高位 ,低位
                int gaoya = getInt(valuearr[1]) + getInt(valuearr[2]);
                // As with gaoya, the two tokens are added, not combined as high and low bytes:
                // tokens "78" and "00" give 120 + 0 = 120.
                int diya = getInt(valuearr[3]) + getInt(valuearr[4]);
                //总的舒张期和收缩期平均类型
                int meanPressure = getInt(valuearr[5]) + getInt(valuearr[6]);
                //脉搏高低位
                int xinlv = getInt(valuearr[14]) + getInt(valuearr[15]);

                // A failed put is only printed; the returned string still holds whichever keys
                // were added before it.
                try {
                    json.put("deviceType", 3);
                    json.put("gaoya", gaoya);
                    json.put("diya", diya);
                    json.put("xinlv", xinlv);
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
