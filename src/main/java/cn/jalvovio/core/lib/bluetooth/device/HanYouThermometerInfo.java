/*
 * Reads a thermometer over one GATT service and characteristic and turns each reading into a JSON
 * temperature. After discovery, onServicesDiscovered keeps the callback, enables notifications,
 * reads once and starts a Timer that reads again every 10 seconds while connected.
 * closeBluetoothGatt cancels that Timer. parse spells each reading's hex bytes out as bits, then
 * reverses, inverts and rotates them by eight bits into hundredths of a degree. The timer and task
 * fields are shared by onServicesDiscovered, the Timer thread and closeBluetoothGatt.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HanYouThermometerInfo extends DeviceInfo {

    private static final String MI_SERVICE_ID = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_ID = "0000fff1-0000-1000-8000-00805f9b34fb";
    private static String[] binaryArray = {"0000", "0001", "0010", "0011",
            "0100", "0101", "0110", "0111",
            "1000", "1001", "1010", "1011",
            "1100", "1101", "1110", "1111"};


    /**
     * 特征
     */
    public BluetoothGattCharacteristic characteristic;
    private String deviceName = "yunguanjia";
    private String deviceMac = "";

    public HanYouThermometerInfo(Context context) {
        this(context, null);
    }

    public HanYouThermometerInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
        // Field initializers run after the DeviceInfo constructor returns, so deviceName and
        // deviceMac already hold their values here.
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    //必须为每个设备重写下列方法：

    /**
     * 将指定byte[]转换成2进制字符串
     */
    public String bytes2BinaryStr(byte[] temps) {

        // Each byte becomes eight characters, high nibble first: 0xA5 gives 10100101. The byte is
        // promoted to a sign-extended int, but the masks keep both indexes within 0 to 15, so
        // negative bytes work too.
        String result = "";
        for (byte temp : temps) {
            result += binaryArray[(temp & 0xF0) >> 4];
            result += binaryArray[temp & 0x0F];
        }

        return result;
    }

    /**
     * 断开连接
     */
    @Override
    public void closeBluetoothGatt() {
        super.closeBluetoothGatt();
        // Stops the periodic reads when the connection is closed; a reconnect schedules anew.
        if (timer != null) {
            timer.cancel();
            timer = null;
            // A TimerTask that has been scheduled cannot be scheduled again, so dropping it lets
            // onServicesDiscovered build a fresh one on the next connection.
            task = null;
        }
    }

    /**
     * 设置特征通知
     */
    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback mIDeviceCallback) {
        BleLog.e(TAG, "enableNotificationOfCharacteristic ------------- ");
        super.enableNotificationOfCharacteristic(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    /**
     * 为了某些手机的兼容性操作，一般为0
     */
    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback mIDeviceCallback) {

    }

    //以下为通用方法，如有异常则需单独进行修改：

    /**
     * 查找成功，回调此方法
     * 复杂功能建议单开线程做延时
     */
    @Override
    public void onServicesDiscovered(final IDeviceCallback mIDeviceCallback) {

        // Kept on the object because the field task reads mIDeviceCallback from here, not from
        // this call's parameter.
        this.mIDeviceCallback = mIDeviceCallback;

        //设置连接回调
        enableNotificationOfCharacteristic(mIDeviceCallback);
        //读取数据
        readDataFromCharacteristic(mIDeviceCallback);
        //开启定时
        if (timer == null) {
            // Reached only when no timer exists, so a repeated discovery callback does not start a
            // second schedule.
            timer = new Timer();

            // On a first connection task still holds the instance from its field initializer, so
            // this branch runs only after closeBluetoothGatt has set task to null.
            if (task == null) {
                task = new TimerTask() {
                    @Override
                    public void run() {
                        //判断蓝牙是否连接中
                        if (!isConnected()) {
                            //清空
                            if (timer != null)
                                timer.cancel();
                        } else {
                            if (mIDeviceCallback == null)
                                return;
                            //读取数据
                            readDataFromCharacteristic(mIDeviceCallback);
                        }
                    }
                };
            }

            //10s读请求一次
            timer.schedule(task, 10 * 1000L, 10 * 1000L);
        }
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback mIDeviceCallback) {
        super.readDataFromCharacteristic(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }


    /**
     * 写入数据
     */
    @Override
    public void writeDataToCharacteristic(IDeviceCallback mIDeviceCallback, byte[] data) {
        super.writeDataToCharacteristic(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, data);
    }

    /**
     * 为了某些手机的兼容性操作--------一般为0
     */
    @Override
    public void readDataFromDescriptor(IDeviceCallback mIDeviceCallback) {

    }

    /**
     * 添加描述（0）
     */
    @Override
    public void writeDataToDescriptor(IDeviceCallback mIDeviceCallback, byte[] date) {

    }

    /**
     * Runs on the Timer thread: a dropped link cancels the timer, otherwise it reads through the
     * stored callback, skipping ticks while that is null.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            //判断蓝牙是否连接中
            if (!isConnected()) {
                //清空
                if (timer != null)
                    timer.cancel();
            } else {

                if (mIDeviceCallback == null)
                    return;

                //读取数据
                readDataFromCharacteristic(mIDeviceCallback);
            }

        }
    };
    private Timer timer;


    /**
     * 数据分析
     */
    @Override
    public String parse(int type, String value) {

        BleLog.e(TAG, " hanyou蓝牙 " + value);
        JSONObject jsonObject = new JSONObject();
        byte[] resultByte;

        String[] split = new String[]{};

        // Input is hex bytes split on single spaces, such as "8F BD"; an empty value leaves no
        // bytes and parse returns null.
        if (value.length() > 0) {
            split = value.split(" ");
        }

        resultByte = new byte[split.length];


        for (int i = 0; i < split.length; i++) {
            // A non-hex or empty token throws NumberFormatException; the cast keeps only the low 8
            // bits.
            resultByte[i] = (byte) Integer.parseInt(split[i],16);
        }

        if (resultByte != null && resultByte.length > 0) {
            StringBuilder stringBuilder = new StringBuilder(resultByte.length);
            for (byte byteChar : resultByte) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            BleLog.d(TAG, stringBuilder.toString());

            // Trace for "8F BD": bits 1000111110111101, reversed 1011110111110001, inverted
            // 0100001000001110, first eight bits moved to the end 0000111001000010, which is 3650
            // and is shown as 36.5.
            String binaryString = bytes2BinaryStr(resultByte);

            BleLog.d("dbg", "转换为二进制字符串 = " + binaryString);
            StringBuilder reversedBits = new StringBuilder(binaryString).reverse();
            BleLog.d("dbg", "倒序 = " + reversedBits);

            char[] chars = reversedBits.toString().toCharArray();


            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '0')
                    chars[i] = '1';
                else
                    chars[i] = '0';
            }

            String bits = new String(chars);
            BleLog.d("dbg", "char倒序后按位取反 = " + bits);


            String substring1 = bits.substring(0, 8);
            // With one byte the second part is empty, so the swap changes nothing.
            String substring2 = bits.substring(8, bits.length());
            bits = substring2 + substring1;

            BleLog.d("dbg", "前八位后八位位置对换 = " + bits);


            // parseInt throws NumberFormatException once the value passes Integer.MAX_VALUE, which
            // inputs of four or more bytes can reach.
            int rawValue = Integer.parseInt(bits, 2);
            BleLog.d("dbg", "最后的十进制值为" + rawValue);

        try {
            DecimalFormat decimalFormat = new DecimalFormat("0.0");
            // Hundredths become degrees with one decimal; a JSONException falls through to return
            // null.
            String displayValue = decimalFormat.format(rawValue / 100.0f);
            jsonObject.put("deviceType", 5);
            jsonObject.put("temperature", displayValue);
            return jsonObject + "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
         }
        return null;

    }

}
