/*
 * Drives a glucose meter over one GATT service: onServicesDiscovered turns on notifications for
 * the characteristic and its descriptor, and parse decodes each space-separated hex notification
 * frame into JSON. Frame byte 3 selects the message. A 0x06 frame yields a glucose value only
 * while isGetResult is set; discovery and 0x02 frames set the flag and a delivered value clears
 * it, so one result is reported per arming. A 0x08 frame makes parse write a fixed reply. Every
 * read, write and notify call targets the same service and characteristic UUIDs.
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
 * JHBG
 */
public class YiAanGlucoseInfo extends DeviceInfo {
    private String deviceName = "JHBG";
    private String deviceMac = "";
    private boolean isGetResult = false;


    private final static String MI_SERVICE_ID = "0000FFE0-0000-1000-8000-00805f9b34fb";
    private final static String MI_SERVICE_CHAR_ID = "0000FFE1-0000-1000-8000-00805f9b34fb";
    private final static String MI_SERVICE_CHAR_DES_ID = "00002902-0000-1000-8000-00805f9b34fb";

    public YiAanGlucoseInfo(Context context) {
        this(context, null);
    }

    public YiAanGlucoseInfo(Context context, MMBluetooth bluetooth) {
        super(context, bluetooth);

        setDeviceName(deviceName);

        setDeviceMac(deviceMac);
    }

    /**
     * Splits on single spaces and parses each token as base 16, keeping the low 8 bits, e.g. "FF
     * 10" gives bytes -1 and 16. A token that is not hex throws NumberFormatException. Each byte
     * is logged.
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
        BleLog.e(TAG, "enableNotificationOfCharacteristic ------------- ");

        super.enableNotificationOfCharacteristic(iDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback iDeviceCallback) {
        super.enableNotificationOfDescriptor(iDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    /**
     * Notification on the characteristic is requested before the descriptor, and only then is a
     * result allowed through.
     */
    @Override
    public void onServicesDiscovered(IDeviceCallback iDeviceCallback) {
        //开启通知
        enableNotificationOfCharacteristic(iDeviceCallback);

        enableNotificationOfDescriptor(iDeviceCallback);

        isGetResult = true;
    }

    /**
     * For any serviceType other than 4, or a frame type not handled below, an empty JSON object
     * "{}" is returned.
     */
    @Override
    public String parse(int serviceType, String data) {
        BleLog.e(TAG, "UUID_TYPE==" + serviceType + " 一安血糖仪 数据解析 " + data);

        JSONObject jsonObject = new JSONObject();

        switch (serviceType) {
            case 4:
                String[] hexs = data.split(" ");

                int[] values = new int[hexs.length];

                for (int i = 0; i < hexs.length; i++) {
                    values[i] = Integer.parseInt(hexs[i], 16);
                }

                // Byte 3 needs at least four tokens, and a 0x06 frame reads bytes 11 and 12, so a
                // shorter frame throws ArrayIndexOutOfBoundsException out of parse.
                int num_type = values[3];
                BleLog.e(TAG, " 一安血糖仪 type ===" + num_type);
                switch (num_type) {
                    case 0x02:
                        isGetResult = true;
                        break;
                    case 0x04:
                        int result = values[4];

                        if (result == 0x01) {

                        }
                        try {
                            // deviceType -1 is put whatever byte 4 holds.
                            jsonObject.put("deviceType", -1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 0x06:
                        //血糖测试结果返回
                        if (isGetResult) {
                            // Bytes 11 and 12 are read big-endian and divided by ten, e.g. 0x00
                            // 0x5A gives 90 / 10 = 9.0.
                            double result_num = (double) (values[11] * 256 + values[12]) / 10;

                            BleLog.e(TAG, " 一安血糖仪 血糖值 " + result_num);

                            try {
                                jsonObject.put("deviceType", 4);
                                jsonObject.put("glucoseValue", result_num);

                                // Cleared so a repeated 0x06 frame is not reported again until
                                // discovery or a 0x02 frame sets the flag.
                                isGetResult = false;

                                return jsonObject.toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 0x08:
                        //测试结果确认
                        writeDataToCharacteristic(mIDeviceCallback, StringToByteArray("A5 1A 03 80 10 93"));
                        break;

                    default:
                        break;
                }

                break;
            default:
                break;
        }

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
