/*
 * Reads a blood-pressure result from a device with a single notify characteristic. After service
 * discovery it turns on notifications through the characteristic and its descriptor, then writes
 * one fixed command built by StringToByteArray. parse handles only UUID_TYPE 4. A frame whose
 * third token is 29 becomes JSON with deviceType 3 and systolic, diastolic and heart-rate values;
 * any other frame gives an empty object.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宝莱特手环血压
 */
public class BaolaiteBPInfo extends DeviceInfo {

    private static final String MI_SERVICE_ID = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_ID = "0000fff4-0000-1000-8000-00805f9b34fb";
    /**
     * The standard Client Characteristic Configuration descriptor UUID, passed to
     * enableNotificationOfDescriptor.
     */
    private static final String MI_SERVICE_CHAR_DES_ID = "00002902-0000-1000-8000-00805f9b34fb";


    private String deviceName = "BLT_WBP";
    private String deviceMac = "20:91:48:C2:08:06";

    private static int getInt(String s) {
        return Integer.parseInt(s, 16);
    }

    private static byte getbyte(String s) {
        return (byte) Integer.parseInt(s, 16);
    }

    public BaolaiteBPInfo(Context context) {
        this(context, null);
    }

    public BaolaiteBPInfo(Context context, MMBluetooth btHelper) {
        super(context, btHelper);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    /**
     * Turns text such as "AA 06 78" into bytes by parsing each token between single spaces as hex.
     * Values above 7F wrap, so AA becomes -86, and a double space gives an empty token and a
     * NumberFormatException.
     */
    public byte[] StringToByteArray(String msg) {
        String[] strs = msg.split(" ");
        int length = strs.length;
        byte[] datas = new byte[length];
        for (int i = 0; i < length; i++) {
            datas[i] = (byte) Integer.parseInt(strs[i], 16);
            BleLog.e(TAG, "StringToByteArray　" + i + "  " + datas[i]);
        }
        return datas;
    }
    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback callback) {

        super.enableNotificationOfCharacteristic(callback, MI_SERVICE_ID,
                MI_SERVICE_CHAR_ID);
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback callback) {
        super.readDataFromCharacteristic(callback, MI_SERVICE_ID,
                MI_SERVICE_CHAR_ID);
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback callback, byte[] data) {
        super.writeDataToCharacteristic(callback, MI_SERVICE_ID,
                MI_SERVICE_CHAR_ID, data);
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback callback) {

    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback callback, byte[] data) {

    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback callback) {
        super.enableNotificationOfDescriptor(callback, MI_SERVICE_ID,
                MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    @Override
    public void onServicesDiscovered(final IDeviceCallback callback) {

        // Notifications are set up before the command is written, so the device's reply arrives
        // through parse.
        enableNotificationOfCharacteristic(callback);
        enableNotificationOfDescriptor(callback);
        writeDataToCharacteristic(callback, StringToByteArray(
                "AA 06 78 00 00 00 00 7E"));

    }

    @Override
    public String parse(int UUID_TYPE, String data) {

        JSONObject object = new JSONObject();
        // These defaults never reach the output, because the keys are added only when a frame
        // matches.
        int xinlv = 0;
        int gaoya = 1;
        int diya = 1;
        switch (UUID_TYPE) {
            case 4:
                String[] datas = data.split(" ");
                BleLog.e(TAG, " parse ------ " + data);
                // Tokens are compared as text, so the third token must read exactly "29". The
                // frame needs at least nine tokens, or indexing throws
                // ArrayIndexOutOfBoundsException.
                if (datas[2].equals("29")) {
                    // Byte 3 carries a ninth bit for each value: bit 0 for systolic, bit 1 for
                    // diastolic, bit 3 for heart rate. With byte 3 = 01 and byte 5 = 2C, systolic
                    // is 1*256 + 44 = 300; with byte 3 = 00 it is just 44.
                    gaoya = (getbyte(datas[3]) & 01) * 256 + getInt(datas[5]);
                    diya = ((getbyte(datas[3]) >> 1) & 01) * 256
                            + getInt(datas[6]);
                    xinlv = ((getbyte(datas[3]) >> 3) & 01) * 256
                            + getInt(datas[8]);
                    try {
                        object.put("deviceType", 3);
                        object.put("gaoya", gaoya);
                        object.put("diya", diya);
                        object.put("xinlv", xinlv);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        // Returns "{}" rather than null for frames that don't match and for other UUID types.
        return object.toString();

    }

}
