/*
 * Drives a blood pressure monitor over one GATT service: onServicesDiscovered enables
 * notifications and then writes two fixed command frames, and parse turns each notified hex frame
 * into JSON. Only frames whose byte 3 is 0xCC produce output, taken from bytes 4 to 6. Every read,
 * write and notify call uses the same service and characteristic UUIDs, so a device with different
 * UUIDs needs its own subclass.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * FSRKB_BT
 */
public class YiAanlBPInfo extends DeviceInfo {
    private String deviceName = "FSRKB_BT";
    /**
     * Null when the constructor passes it to setDeviceMac.
     */
    private String deviceMac;

    private final static String MI_SERVICE_ID = "0000FFF0-0000-1000-8000-00805f9b34fb";
    private final static String MI_SERVICE_CHAR_ID = "0000FFF6-0000-1000-8000-00805f9b34fb";
    private final static String MI_SERVICE_CHAR_DES_ID = "00002902-0000-1000-8000-00805f9b34fb";

    public YiAanlBPInfo(Context context) {
        this(context, null);
    }

    public YiAanlBPInfo(Context context, MMBluetooth bluetooth) {
        super(context, bluetooth);

        setDeviceName(deviceName);

        setDeviceMac(deviceMac);
    }

    /**
     * Each space-separated token is parsed as hex and narrowed to a byte, e.g. "80" becomes -128.
     * Any token that is not hex throws NumberFormatException. Each byte is logged.
     */
    public byte[] StringToByteArray(String data) {
        String[] hexs = data.split(" ");
        int len = hexs.length;
        byte[] bytes = new byte[len];

        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(hexs[i], 16);
            BleLog.e(TAG, "StringToByteArray　" + i + "  " + bytes[i]);
        }

        return bytes;
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback iDeviceCallback) {
        super.enableNotificationOfCharacteristic(iDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback iDeviceCallback) {
        super.enableNotificationOfDescriptor(iDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback iDeviceCallback) {
        //开启通知
        enableNotificationOfCharacteristic(iDeviceCallback);
        enableNotificationOfDescriptor(iDeviceCallback);

        //写入设备指令
        writeDataToCharacteristic(iDeviceCallback, StringToByteArray("BE B0 01 B0 ce"));
        writeDataToCharacteristic(iDeviceCallback, StringToByteArray("BE B0 01 C0 36"));
    }

    @Override
    public String parse(int serviceType, String data) {
        JSONObject jsonObject = new JSONObject();

        switch (serviceType) {
            case 4:
                BleLog.e(TAG, " parse ------ data " + data);

                // Extra spaces would give empty tokens, and parseInt throws on those.
                String[] hexs = data.split(" ");

                int[] values = new int[hexs.length];

                for (int i = 0; i < hexs.length; i++) {
                    values[i] = Integer.parseInt(hexs[i], 16);
                }

                // A 0xCC frame needs at least seven tokens, or reading bytes 4 to 6 throws. For
                // example, bytes 4 to 6 of 0x78 0x50 0x48 give gaoya 120, diya 80 and xinlv 72
                // with deviceType 3.
                if (values[3] == 0xCC) {
                    //数据返回
                    int gaoya = values[4];
                    int diya = values[5];
                    int xinlv = values[6];

                    // A nonzero first value with both others zero is reported as deviceType -1
                    // with no values.
                    if (gaoya != 0 && diya == 0 && xinlv == 0) {
                        try {
                            jsonObject.put("deviceType", -1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            jsonObject.put("deviceType", 3);

                            jsonObject.put("gaoya", gaoya);
                            jsonObject.put("diya", diya);
                            jsonObject.put("xinlv", xinlv);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                break;
            default:

                break;
        }

        // A frame whose byte 3 is not 0xCC, or a serviceType other than 4, returns "{}".
        return jsonObject.toString();
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback iDeviceCallback) {
        super.readDataFromCharacteristic(iDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback iDeviceCallback) {
        super.readDataFromDescriptor(iDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback iDeviceCallback, byte[] datas) {
        super.writeDataToCharacteristic(iDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, datas);
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback iDeviceCallback, byte[] datas) {
        super.writeDataToDescriptor(iDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID, datas);
    }
}
