/*
 * Talks to a body fat scale over Bluetooth LE by polling one characteristic, and turns weight and
 * body-composition packets into JSON. onServicesDiscovered writes an init command to the config
 * characteristic and posts message 0. mUIhandler handles that message by reading the read
 * characteristic and reposting itself every READ_TIME ms while isConnected() holds. parse decodes
 * type 0x02 packets with parseWeight and type 0x03 packets with decodeUpdata, writing an
 * acknowledgement for each. jsonObject is a field, so weight keys remain when the composition
 * result is returned; handling a composition packet closes the connection, and closeBluetoothGatt
 * removes the pending poll.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同方 体脂秤
 */
public class BodyMiniScaleInfo extends DeviceInfo {


    /**
     * 服务
     */
    private static final String MI_SERVICE_ID = "0000bca0-0000-1000-8000-00805f9b34fb";
    /**
     * 只读
     */
    private static final String MI_SERVICE_CHAR_READ_ID = "0000bca1-0000-1000-8000-00805f9b34fb";
    /**
     * 可写可读
     */
    private static final String MI_SERVICE_CHAR_CONFIG_ID = "0000bca2-0000-1000-8000-00805f9b34fb";


    /**
     * Poll period in ms, used for the first read after discovery and for each repost.
     */
    private static final int READ_TIME = 1500;

    private String deviceName = "BodyMini";
    private String deviceMac = "02:00:00:00:00:01";
    /**
     * Created on the first parse and reused afterwards, so each returned string holds every key
     * set so far.
     */
    private JSONObject jsonObject;

    public BodyMiniScaleInfo(Context context) {
        this(context, null);
    }

    public BodyMiniScaleInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    @Override
    public void closeBluetoothGatt() {
        super.closeBluetoothGatt();
        // Drops the queued poll so no further read is scheduled from it.
        mUIhandler.removeMessages(0);
    }


    /**
     * Each message carries the callback in obj and the next message reuses it; once isConnected()
     * is false nothing is reposted and the chain ends.
     */
    private final Handler mUIhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // 连接期间定时读取数据
            if (isConnected()) {
                IDeviceCallback mIDeviceCallback = (IDeviceCallback) msg.obj;
                readDataFromCharacteristic(mIDeviceCallback);

                Message message = new Message();
                message.obj = mIDeviceCallback;
                message.what = 0;
                mUIhandler.sendMessageDelayed(message, READ_TIME);
            }
        }
    };

    @Override
    public void readDataFromDescriptor(IDeviceCallback mIDeviceCallback) {

    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback mIDeviceCallback, byte[] data) {

    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback mIDeviceCallback, byte[] data) {
        // All writes, including the acknowledgements from parse, go to the read-write
        // characteristic; reads use the read-only one.
        super.writeDataToCharacteristic(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_CONFIG_ID, data);
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback mIDeviceCallback) {
    }


    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback mIDeviceCallback) {

    }

    @Override
    public void onServicesDiscovered(IDeviceCallback mIDeviceCallback) {
        this.mIDeviceCallback = mIDeviceCallback;
        // The init command is written first, and the first read follows READ_TIME ms later.
        byte[] data = packageInfoDownData();// 发送数据给设备
        writeDataToCharacteristic(mIDeviceCallback, data);

        Message message = new Message();
        message.obj = mIDeviceCallback;
        message.what = 0;
        mUIhandler.sendMessageDelayed(message, READ_TIME);
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback mIDeviceCallback) {
        super.readDataFromCharacteristic(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_READ_ID);
    }

    @Override
    public String parse(int code, String hexValue) {
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            // bodyFat is set to 1 on every call, even for empty or unrecognised packets.
            jsonObject.put("bodyFat", 1);

            // An empty packet returns the current JSON rather than null.
            if (TextUtils.isEmpty(hexValue)) {
                return jsonObject.toString();
            }
            // D4 C6 C8 D4 equals the bytes 212, 198, 200, 212 that end the commands this class
            // sends; everything from its last occurrence on is cut off.
            if (hexValue.contains("D4 C6 C8 D4")) {
                //去掉后面的D4 C6 C8 D4，即表尾
                hexValue = hexValue.substring(0, hexValue.lastIndexOf("D4 C6 C8 D4"));
            }
            BleLog.e(TAG, "同方mini体重秤，数据解析:" + hexValue);
            // A packet with fewer than 3 tokens throws at strings[2], and the catch below turns
            // that into a null return.
            String[] strings = hexValue.split(" ");

            if (strings == null || strings.length <= 0) {
                return jsonObject.toString();
            }

            int type = Integer.parseInt(strings[2], 16);

            // Byte 2 selects the packet kind; any value other than 0x02 or 0x03 returns null.
            if (type == 0x02) {//体重
                float weight = parseWeight(strings);
                jsonObject.put("deviceType", 7);
                jsonObject.put("unit", "kg");
                jsonObject.put("operationType", "1");//称重数据
                jsonObject.put("weight", weight + "");
                // BMI is weight over the square of height divided by 100: 65.5 with a height of
                // 170 gives 65.5 / 2.89 = 22.66.
                float bmi = (float) (weight / (personBean.getHeight() / 100.0 * (personBean.getHeight() / 100.0)));
                jsonObject.put("bmi", bmi + "");

                byte[] data = replyWeightData();// 发送数据给设备
                writeDataToCharacteristic(mIDeviceCallback, data);
                return jsonObject.toString();
            } else if (type == 0x03) {//体脂
                // The acknowledgement is written before decoding, so it goes out even if decoding
                // then throws.
                byte[] data = replyFatData();// 发送数据给设备
                writeDataToCharacteristic(mIDeviceCallback, data);

                parseBodyFat(strings, jsonObject);
                jsonObject.put("operationType", "2");//脂肪数据
                BleLog.e(TAG, "同方称体脂数据 " + jsonObject.toString());
                return jsonObject.toString();
            }
        } catch (Exception e) {

        }
        // Reached for unknown types and for any exception in the try, which is swallowed.
        return null;
    }

    /**
     * 解析体重
     */
    private float parseWeight(String[] strings) {
        float percent;
        float weight = 0f;
        // Bytes 5, 6 and 7 are hundreds, units and a fraction byte; the integer division by 10
        // drops its last digit, so 00 41 32 gives 65 + 50/10/10 = 65.5.
        if (strings != null && strings.length >= 7) {
            int hundreds = Integer.parseInt(strings[5], 16);
            int units = Integer.parseInt(strings[6], 16);
            int decimals = Integer.parseInt(strings[7], 16);
            percent = (hundreds * 100f) + units + decimals / 10 / 10f;
            // Math.ceil on the value times 10 rounds up to one decimal place.
            weight = (float) Math.ceil(percent * 10f) / 10f;
        }
        return weight;
    }

    private byte[] replyWeightData() {
        // Eleven bytes are allocated but only 0 to 7 are set, so the last three go out as 0; byte
        // 2 is 130 (0x82), the weight type 0x02 with its top bit set.
        byte[] bytes = new byte[11];
        bytes[0] = Integer.valueOf(188).byteValue();
        bytes[1] = Integer.valueOf(1).byteValue();
        bytes[2] = Integer.valueOf(130).byteValue();
        bytes[3] = Integer.valueOf(0).byteValue();
        bytes[4] = Integer.valueOf(212).byteValue();
        bytes[5] = Integer.valueOf(198).byteValue();
        bytes[6] = Integer.valueOf(200).byteValue();
        bytes[7] = Integer.valueOf(212).byteValue();
        return bytes;
    }

    private byte[] replyFatData() {
        // Same as replyWeightData except byte 2 is 131 (0x83), answering type 0x03.
        byte[] bytes = new byte[11];
        bytes[0] = Integer.valueOf(188).byteValue();
        bytes[1] = Integer.valueOf(1).byteValue();
        bytes[2] = Integer.valueOf(131).byteValue();
        bytes[3] = Integer.valueOf(0).byteValue();
        bytes[4] = Integer.valueOf(212).byteValue();
        bytes[5] = Integer.valueOf(198).byteValue();
        bytes[6] = Integer.valueOf(200).byteValue();
        bytes[7] = Integer.valueOf(212).byteValue();
        return bytes;
    }


    /**
     * Sent on discovery with command byte 129 (0x81); unlike the replies it fills all 11 bytes and
     * ends with the trailer parse strips.
     */
    private byte[] packageInfoDownData() {
        byte[] bytes = new byte[11];

        bytes[0] = Integer.valueOf(188).byteValue();
        bytes[1] = Integer.valueOf(1).byteValue();
        bytes[2] = Integer.valueOf(129).byteValue();
        bytes[3] = Integer.valueOf(3).byteValue();
        bytes[4] = Integer.valueOf(0x31).byteValue();
        bytes[5] = Integer.valueOf(0x19).byteValue();
        bytes[6] = (byte) 0xAA;
        bytes[7] = Integer.valueOf(212).byteValue();
        bytes[8] = Integer.valueOf(198).byteValue();
        bytes[9] = Integer.valueOf(200).byteValue();
        bytes[10] = Integer.valueOf(212).byteValue();

        return bytes;
    }

    /**
     * 体脂肪数据
     */
    private void parseBodyFat(String[] strings, JSONObject jsonObject) throws JSONException {
        // Decoding runs first, so the connection closes only if decodeUpdata finishes without
        // throwing.
        decodeUpdata(strings, jsonObject);
        // 收到体脂数据后断开连接
        closeBluetoothGatt();
    }

    private void decodeUpdata(String[] strings, JSONObject jsonObject) {
        Log.e(TAG, "decodeUpdata: " + Arrays.toString(strings));
        if (strings != null) {
            // 61 groups of four tokens start at index 4, so the packet needs at least 4 + 61 * 4 =
            // 248 tokens; fewer throws ArrayIndexOutOfBoundsException, which reaches parse's catch
            // and yields null.
            int size = 61;
            float[] groupValues = new float[size];
            for (int i = 0; i < size; i++) {
                // Each group is sign, hundreds, units, hundredths: 01 00 0C 32 gives -(0 + 12 +
                // 0.50) = -12.5; any sign other than 1 leaves the value positive.
                int index = i * 4 + 4;
                int sign = Integer.parseInt(strings[index], 16);
                Log.e(TAG, "decodeUpdata: " + i + " " + index + " " + strings[index] + " " + sign);
                float hundreds = Integer.parseInt(strings[(index + 1)], 16) * 100;
                Log.e(TAG, "decodeUpdata: " + i + " " + index + " " + strings[(index + 1)] + " " + hundreds);
                float units = Integer.parseInt(strings[(index + 2)], 16);
                Log.e(TAG, "decodeUpdata: " + i + " " + index + " " + strings[(index + 2)] + " " + units);
                float decimals = Integer.parseInt(strings[(index + 3)], 16) / 100.0F;
                if (sign == 1) {
                    groupValues[i] = 0.0F - (hundreds + units + decimals);
                } else {
                    groupValues[i] = (hundreds + units + decimals);
                }
                Log.e(TAG, "decodeUpdata: " + i + " " + groupValues[i] + " " + sign + " " + hundreds + " " + units + " " + decimals);
            }

            // Only groups 3, 9, 12, 18 and 28 are put into the JSON; group 29 is just logged.
            try {
                // 肌肉
                jsonObject.put("muscle", Float.valueOf(groupValues[3]));
                // 骨重
                jsonObject.put("bone", Float.valueOf(groupValues[9]));
                // 水分
                jsonObject.put("water", Float.valueOf(groupValues[12]));
                // 内脂
                jsonObject.put("inFat", groupValues[18]);
                //基础代谢
                jsonObject.put("bmr", groupValues[28]);
                Log.e(TAG, "decodeUpdata:  groupValues[29] " + groupValues[29]);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

}
