/*
 * Reads blood-oxygen and pulse values from a device that notifies on one characteristic.
 * onServicesDiscovered only turns on notifications, so nothing is written to the device. parse
 * turns each space-separated hex frame into ints and carries the fields count and is41 across
 * calls. A frame starting AA 4C 41 arms a reading. Once count falls between 21 and 40, positions
 * 16 and 17 of the current frame are returned as JSON with deviceType 9.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import org.json.JSONObject;

/**
 * 宝莱特血氧
 */
public class BaolaiteSPO2HInfo extends DeviceInfo {

    private static final String MI_SERVICE_ID = "0000FFE0-0000-1000-8000-00805f9b34fb";

    private static final String MI_SERVICE_CHAR_ID = "0000FFE1-0000-1000-8000-00805f9b34fb";

    private static final String MI_SERVICE_CHAR_DES_ID = "0000FFE1-0000-1000-8000-00805f9b34fb";


    private String deviceName = "BLT";
    private String deviceMac = "";

    /**
     * Tally carried across parse calls: each AA 4C 41 frame resets it to that frame's length, and
     * every other frame doubles it.
     */
    private int count = 0;

    public BaolaiteSPO2HInfo(Context context) {
        this(context, null);
    }

    public BaolaiteSPO2HInfo(Context context, MMBluetooth btHelper) {
        super(context, btHelper);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
        count = 0;
    }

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
        BleLog.e(TAG, "enableNotificationOfCharacteristic ------------- ");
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
        super.readDataFromDescriptor(callback, MI_SERVICE_ID,
                MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback callback, byte[] data) {
        super.writeDataToDescriptor(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID,
                MI_SERVICE_CHAR_DES_ID, data);
    }


    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback callback) {
        super.enableNotificationOfDescriptor(callback, MI_SERVICE_ID,
                MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    @Override
    public void onServicesDiscovered(final IDeviceCallback callback) {
        enableNotificationOfCharacteristic(callback);
        enableNotificationOfDescriptor(callback);

    }

    /**
     * Set by an AA 4C 41 frame and cleared once values are read, so each such frame yields at most
     * one reading.
     */
    private boolean is41 = false;

    @Override
    public String parse(int UUID_TYPE, String data) {
        BleLog.e(TAG, "UUID_TYPE==" + UUID_TYPE + " 数据解析 " + data);
        JSONObject object = new JSONObject();
        switch (UUID_TYPE) {
            case 4:
                String[] strs = data.split(" ");
                int[] datas = new int[strs.length];
                // Values stay as ints from 0 to 255, so the header compares directly with 0xaa and
                // needs no sign handling.
                for (int i = 0; i < strs.length; i++) {
                    datas[i] = Integer.parseInt(strs[i], 16);
                }
                BleLog.e(TAG, "parse------data=" + data + "  size ====" + datas.length);
                if (datas[0] == 0xaa && datas[1] == 0x4c && datas[2] == 0x41) {
                    count = datas.length;
                    is41 = true;
                } else {
                    count += count;
                }
                // Traces: a 20-token header gives count 20 and no reading, then the next frame
                // doubles it to 40, so positions 16 and 17 come from that second frame. A header
                // of 21 to 40 tokens is read at once. A third frame would make 80, and nothing is
                // read until the next header.
                if (is41 && count > 20 && count <= 40) {
                    try {
                        // The current frame needs at least 18 values. A shorter one throws, is
                        // caught below, and leaves is41 set.
                        int spO2 = datas[16];
                        BleLog.e(TAG, "parse------spO2=" + spO2);
                        int heartRate = datas[17];
                        BleLog.e(TAG, "parse------heartRate=" + heartRate);
                        is41 = false;
                        // A frame with 127 as SpO2 or 255 as heart rate returns an empty object
                        // instead of a reading.
                        if (spO2 == 127 || heartRate == 255) {
                            return object.toString();
                        }
                        object.put("deviceType", 9);
                        object.put("spO2", spO2);
                        object.put("heartRate", heartRate);
                        return object.toString();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
                break;

        }
        // Other UUID types, frames that arrive without an armed reading, and counts outside 21 to
        // 40 all return "{}".
        return object.toString();
    }

}
