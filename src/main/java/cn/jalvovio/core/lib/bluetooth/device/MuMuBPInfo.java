/*
 * Adapts a blood-pressure-type meter to DeviceInfo by fixing the service and characteristic UUIDs.
 * Notifications, writes and descriptor calls use CHAR_ID, while reads use CHAR_ID2. After service
 * discovery it subscribes, sends two query frames, reads, and then sends the start frame. parse
 * splits an action-4 notification of space-separated hex bytes and builds a JSON object with
 * deviceType 3 from three 16-bit little-endian values.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 血压计
 */
public class MuMuBPInfo extends DeviceInfo {

    private String deviceName = "MUMU-BLE";
    private String deviceMac = "";

    private static final String MI_SERVICE_ID = "00001810-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_ID = "00002a50-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_ID2 = "00002a51-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_DES_ID = "";

    /**
     * Command frames handed unchanged to writeDataToCharacteristic, so they go to CHAR_ID in the
     * order onServicesDiscovered writes them.
     */
    public static final byte[] READ_SYSTEM = {(byte) 0xFA, 0x01, 0x05, (byte) 0xFA};
    public static final byte[] READ_DIANCHI = {(byte) 0xFA, 0x02, 0x04, (byte) 0xFA};
    public static final byte[] START_TEST = {(byte) 0xFA, 0x20, 0x00, 0x1A, (byte) 0xFA};

    public MuMuBPInfo(Context context) {
        this(context, null);
    }

    /**
     * Field initializers have run by the time the constructor body runs, so the name passed on is
     * MUMU-BLE.
     */
    public MuMuBPInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback callback) {
        super.enableNotificationOfCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback callback) {
        super.enableNotificationOfDescriptor(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback callback) {
        // Notifications on CHAR_ID carry the result; then the two query frames are sent, CHAR_ID2 is
        // read, and START_TEST goes last.
        enableNotificationOfCharacteristic(callback);
        writeDataToCharacteristic(callback, READ_SYSTEM);
        writeDataToCharacteristic(callback, READ_DIANCHI);
        readDataFromCharacteristic(callback);
        writeDataToCharacteristic(callback, START_TEST);
    }

    @Override
    public String parse(int action, String data) {
        String parseResult = null;
        JSONObject jsonObject = new JSONObject();
        switch (action) {
            case 4:
                BleLog.e(TAG, " parse ------ data " + data);
                // Tokens up to index 15 are read, so a frame needs at least 16 tokens or an
                // ArrayIndexOutOfBoundsException escapes. A non-hex token throws
                // NumberFormatException.
                String[] dataTemp = data.split(" ");
                // Each value is two bytes, low byte first, e.g. "04" and "01" give 0x0104 = 260.
                int gao = getInt(dataTemp[1]) + getInt(dataTemp[2]) * 256;
                int di = getInt(dataTemp[3]) + getInt(dataTemp[4]) * 256;
                int mailv = getbyte(dataTemp[5]) + getbyte(dataTemp[6]);
                try {
                    jsonObject.put("deviceType", 3);
                    jsonObject.put("gaoya", gao);
                    jsonObject.put("diya", di);
                    // The same low-byte-first pairing, on tokens 14 and 15: "48" then "00" gives
                    // 72.
                    jsonObject.put("xinlv", getInt(dataTemp[14]) + getInt(dataTemp[15]) * 256);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parseResult = jsonObject.toString();
                break;
        }
        // Returns the reading for action 4 and null for any other action.
        return parseResult;
    }


    @Override
    public void readDataFromCharacteristic(IDeviceCallback callback) {
        // Unlike the writes and notifications, reads target CHAR_ID2.
        super.readDataFromCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID2);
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

    /**
     * Parses one hex token, e.g. "FA" gives 250; a two-digit token always gives 0 to 255.
     */
    private static int getInt(String hexString) {
        return Integer.parseInt(hexString, 16);
    }

    private static byte getbyte(String hexString) {
        return (byte) Integer.parseInt(hexString, 16);
    }
}
