/*
 * Reads a thermometer over one GATT service and characteristic, polling it and decoding each raw
 * frame into a temperature in JSON. onServicesDiscovered turns on notification, reads the
 * characteristic at once, and starts a Timer that reads it again every 10 seconds while
 * isConnected stays true. closeBluetoothGatt cancels that Timer and drops both it and its task, so
 * the next discovery can build new ones. parse turns the hex tokens into bytes and then into a bit
 * string. It reverses, inverts and rotates that string by eight bits, then reads the result as
 * hundredths.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 光聚 蓝牙
 */
public class GuangjuThermometerInfo extends DeviceInfo {

    private String deviceName = "TMP-";
    private String deviceName1 = "智能体温计";
    private String deviceMac = "";

    private static final String MI_SERVICE_ID = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_ID = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * Created by onServicesDiscovered and set back to null only by closeBluetoothGatt.
     */
    private Timer timer;

    public GuangjuThermometerInfo(Context context) {
        this(context, null);
    }

    public GuangjuThermometerInfo(Context context, MMBluetooth bluetooth) {
        super(context, bluetooth);
        setDeviceName(deviceName); //TMP-
        setDeviceName(deviceName1); //智能体温计
        setDeviceMac(deviceMac);
    }

    /**
     * 每个十六进制位对应的四位二进制字符串
     */
    private static String[] binaryArray = {"0000", "0001", "0010", "0011",
            "0100", "0101", "0110", "0111",
            "1000", "1001", "1010", "1011",
            "1100", "1101", "1110", "1111"};

    /**
     * 将字节数组转换为二进制字符串
     */
    public String bytes2BinaryStr(byte[] bArray) {
        // Each byte yields eight characters, high nibble first: 0xA5 gives "1010" then "0101",
        // that is "10100101". An empty array gives "".
        String outStr = "";
        int pos = 0;
        for (byte b : bArray) {
            //高四位
            pos = (b & 0xF0) >> 4;
            outStr += binaryArray[pos];
            //低四位
            pos = b & 0x0F;
            outStr += binaryArray[pos];
        }
        return outStr;
    }

    @Override
    public void closeBluetoothGatt() {
        super.closeBluetoothGatt();
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot be scheduled again and a TimerTask cannot be scheduled
            // twice, so both are nulled for onServicesDiscovered to recreate.
            timer = null;
            task = null;
        }
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback callback) {
        BleLog.e(TAG, "enableNotificationOfCharacteristic ------------- ");
        super.enableNotificationOfCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    /**
     * Left empty because this device uses only notification on the characteristic, set up above.
     */
    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback callback) {
    }

    /**
     * First polling task, which onServicesDiscovered replaces with an identical one after
     * closeBluetoothGatt nulls it. When the link is down, the task cancels its own Timer instead
     * of reading.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {

            if (!isConnected()) {
                if (timer != null) {
                    timer.cancel();
                }
                return;
            }

            if (mIDeviceCallback != null) {
                readDataFromCharacteristic(mIDeviceCallback);
            }
        }
    };

    @Override
    public void onServicesDiscovered(IDeviceCallback mIDeviceCallback) {
        this.mIDeviceCallback = mIDeviceCallback;
        enableNotificationOfCharacteristic(mIDeviceCallback);

        // Immediate first read, since the Timer's first run comes 10 seconds later.
        readDataFromCharacteristic(mIDeviceCallback);

        // Only one Timer runs at a time. closeBluetoothGatt clears the cancelled one, so a
        // reconnect starts a new timer and task.
        if (timer == null) {
            timer = new Timer();

            if (task == null) {
                task = new TimerTask() {
                    @Override
                    public void run() {

                        if (!isConnected()) {
                            if (timer != null) {
                                timer.cancel();
                            }
                            return;
                        }

                        if (mIDeviceCallback != null) {
                            readDataFromCharacteristic(mIDeviceCallback);
                        }
                    }
                };
            }
            // Polls every 10,000 ms after an initial 10,000 ms delay, on the Timer's own thread.
            timer.schedule(task, 10000L, 10000L);
        }
    }

    @Override
    public String parse(int type, String data) {
        BleLog.e(TAG, " 光聚蓝牙 " + data);
        JSONObject jsonObject = new JSONObject();
        // Splitting an empty string would yield one empty token that Integer.parseInt rejects, so
        // empty data skips the split and leads to a null result.
        String[] tempStrArray = new String[]{};
        if (data.length() > 0) {
            tempStrArray = data.split(" ");
        }
        byte b[] = new byte[tempStrArray.length];
        for (int ii = 0; ii < tempStrArray.length; ii++) {
            // Each token must be hex. Values above 7F wrap to negative bytes, and bytes2BinaryStr
            // masks them back to their bit patterns.
            b[ii] = (byte) (Integer.parseInt(tempStrArray[ii], 16));
        }
        BleLog.e(TAG, "parse " + data);
        if (b != null && b.length > 0) {
            StringBuilder sb = new StringBuilder(b.length);
            for (byte byteChar : b) {
                //String.format()，可以接受不定长的参数，第一个参数是要输出的格式，后面就是要输出的参数，按顺序一一对应。
                sb.append(String.format("%02X ", byteChar));
            }
            BleLog.d(TAG, sb.toString());
            //转换为二进制字符串
            String temBinary = bytes2BinaryStr(b);
            BleLog.d("cjy", "转换为二进制字符串 = " + temBinary);
            //倒序
            StringBuilder backStr = new StringBuilder(temBinary);
            // Worked example for "8F BD": the bits 1000111110111101 reverse to 1011110111110001,
            // then invert to 0100001000001110. Moving the first eight bits to the end gives
            // 0000111001000010 = 3650, which displays as "36.5".
            backStr = backStr.reverse();
            BleLog.d("cjy", "倒序 = " + backStr);

            //char倒序后按位取反
            char[] strChar = backStr.toString().toCharArray();
            for (int i = 0; i < strChar.length; i++) {
                if (strChar[i] == '0') {
                    strChar[i] = '1';
                } else {
                    strChar[i] = '0';
                }
            }
            String oneMinus = new String(strChar);
            BleLog.d("cjy", "char倒序后按位取反 = " + oneMinus);

            //前八位后八位位置对换
            String prefixStr = oneMinus.substring(0, 8);
            // With a single byte otherStr starts empty, so the rotation leaves the eight bits as
            // they were.
            String otherStr = oneMinus.substring(8, oneMinus.length());
            otherStr = otherStr + prefixStr;
            BleLog.d("cjy", "前八位后八位位置对换 = " + otherStr);

            // The rotated bit string must not exceed Integer.MAX_VALUE, or parseInt throws
            // NumberFormatException. Two or three bytes always fit.
            int decimal = Integer.parseInt(otherStr, 2);
            BleLog.d("cjy", "最后的十进制值为" + decimal);


            try {
                DecimalFormat decimalFormat = new DecimalFormat("0.0");
                // Divided by 100 and kept to one decimal place, then sent as a string under
                // deviceType 5.
                String displayValue = decimalFormat.format(decimal / 100f);

                jsonObject.put("deviceType", 5);
                jsonObject.put("temperature", displayValue);
                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached only for empty data or after a JSONException.
        return null;
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback callback) {
        super.readDataFromCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback callback) {

    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback callback, byte[] data) {
        super.writeDataToCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, data);
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback callback, byte[] data) {

    }
}
