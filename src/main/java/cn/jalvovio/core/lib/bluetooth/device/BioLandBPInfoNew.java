/*
 * Talks to a blood pressure meter over Bluetooth LE, answering its packets with start or time
 * commands and reporting a reading only when the measurement ends. onServicesDiscovered subscribes
 * to CHARACTERISTIC_NOTIFY and posts message 0 after 2000 ms. mUIHandler maps message 0 to
 * sendDataByte (category 0x05) and message 1 to sendStartByte (category 0x01), both built by
 * getSystemdate. parse stores a 0x03 result in tempValueBP and turns it into JSON when the 0x04
 * end packet arrives, clearing it afterwards. Only deviceType BPM is decoded, so after a type
 * packet naming another value parse returns null.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BioLandBPInfoNew extends DeviceInfo {

    // 血压仪测量后的测量值为 收缩压,舒张压,心率

    public static final String BP_NAME = "Bioland-BPM";// 血压计

    public static final int BPM = 1;//血压计

    private static final String MI_SERVICE_ID = "00001000-0000-1000-8000-00805f9b34fb";

    public static String MI_SERVICE_CHAR_ID = "00001001-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_NOTIFY
            = "00001002-0000-1000-8000-00805f9b34fb";

    private String deviceMac;

    protected String deviceName = BP_NAME;

    protected int deviceType = BPM;


    /**
     * Header and length shared by both commands; the sender methods pass length and category as
     * literals with the same values.
     */
    private static final byte CMD_HEAD = (byte) 0x5A;
    private static final byte CMD_LENGTH_TEN = (byte) 0x0B;
    private static final byte CMD_CATEGORY_FIVE = (byte) 0x05;
    private static final byte CMD_CATEGORY_ONE = (byte) 0x01;

    private String tempValueBP;
    private String tempValueBG;

    private Time time = null;

    public BioLandBPInfoNew(Context context) {
        this(context, null);
    }

    public BioLandBPInfoNew(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
        initDeviceInfo();
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    public void initDeviceInfo() {
        deviceType = BPM;
        deviceName = BP_NAME;
    }

    /**
     * Runs on the Looper of the constructing thread; what 0 writes the time command and what 1 the
     * start command.
     */
    private final Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                sendDataByte();
            } else if (msg.what == 1) {
                sendStartByte();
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
        super.writeDataToCharacteristic(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, data);
    }


    @Override
    public void onServicesDiscovered(IDeviceCallback mIDeviceCallback) {
        this.mIDeviceCallback = mIDeviceCallback;
        BleLog.e(TAG, "发现服务回调");
        super.enableNotificationOfCharacteristic(mIDeviceCallback, MI_SERVICE_ID, CHARACTERISTIC_NOTIFY);
        // The first message after discovery is 0, so the time command precedes any start command.
        mUIHandler.sendEmptyMessageDelayed(0, 2000);
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback mIDeviceCallback) {
        super.readDataFromCharacteristic(mIDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback iDeviceCallback) {
        // Subscribes on the write characteristic, not on CHARACTERISTIC_NOTIFY as
        // onServicesDiscovered does.
        super.enableNotificationOfCharacteristic(iDeviceCallback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback mIDeviceCallback) {
    }

    @Override
    public String parse(int code, String hexValue) {
        JSONObject jsonObject = new JSONObject();
        String[] strings = null;
        // Only code 4 is decoded; other codes return null at once.
        if (code == 4) {
            strings = hexValue.split(" ");
        }
        if (strings == null)
            return null;
        int length = strings.length;
        int[] arrayInt = new int[length];
        // A non-hex or empty token throws NumberFormatException out of parse.
        for (int i = 0; i < strings.length; i++) {// 将16进制转为10进制
            arrayInt[i] = Integer.parseInt(strings[i], 16);
        }

        int head_data = arrayInt[0];
        if (head_data != 0x55) {
            return null;
        }
        // A type packet sets deviceType from byte 5 and is answered with the start command rather
        // than the time command.
        if (arrayInt.length >= 10 && arrayInt[1] == 0x10 && arrayInt[2] == 0x00) {//设备类型确认
            int data = arrayInt[5];
            deviceType = data;
            mUIHandler.sendEmptyMessage(1);//获取设备类型后发送开始指令
        }

        if (deviceType == BPM) {
            // On six-value ack packets, sub-code 0x01 asks for the start command again and 0x04
            // ends the measurement.
            if (arrayInt.length == 6 && arrayInt[1] == 0x06) {//此时的arrayInt[2]的数值可能是1或者是4
                if (arrayInt[2] == 0x01) {
                    mUIHandler.sendEmptyMessage(1);//发送开始指令
                } else if (arrayInt[2] == 0x04 && tempValueBP != null) {//此时才是测量结束

                    Log.e(TAG, "我收到结束的包了:" + tempValueBP);
                    // tempValueBP holds what the latest 0x03 packet stored. It is cleared once
                    // reported, so a later end packet with no new result reports nothing.
                    String[] strings1 = tempValueBP.split(",");
                    tempValueBP = null;
                    try {
                        // The stored string has three parts, which go to the three keys in order;
                        // deviceType 3 marks a pressure reading.
                        jsonObject.put("deviceType", 3);
                        jsonObject.put("gaoya", strings1[0]);
                        jsonObject.put("diya", strings1[1]);
                        jsonObject.put("xinlv", strings1[2]);
                        return jsonObject.toString();

                    } catch (JSONException e) {
                    }

                }
            } else if (arrayInt.length >= 13 && arrayInt[1] == 0x0F && arrayInt[2] == 0x03) {


                // The result is only stored and answered with the time command; parse returns null
                // for this packet and leaves the report to the end packet.
                tempValueBP = getDeviceData(deviceType, arrayInt);
                BleLog.e(TAG, "parse------data=" + hexValue);
                mUIHandler.sendEmptyMessage(0);//收到测量数据后发送数据


            }
        }
        return null;
    }


    /**
     * 取出返回的数据
     */
    private String getDeviceData(int type, int[] argArrayOfInt) {
        // Returns null for any type other than BPM, or for a packet of 8 values or fewer.
        String result = null;

        switch (type) {

            case BPM://血压计
                if (argArrayOfInt.length > 8) {
                    // Pair 8 and 9 is little-endian, bytes 10 and 11 are single values: 78 00 50
                    // 48 gives "120,80,72"; the caller's 13-value check keeps indexes 10 and 11 in
                    // range.
                    result = getShort(argArrayOfInt, 8) + "," + argArrayOfInt[10] + "," + argArrayOfInt[11];
                }
                break;
        }
        return result;
    }


    /**
     * 将高位值和低位值用short代替，只取出单个数据
     */
    private short getShort(int[] argInt, int position) {
        // The hex round trip returns the same 0 to 255 value; the byte cast makes a high byte of
        // 0x80 or more give a negative short.
        String highStr = Integer.toHexString(argInt[position + 1]);
        String lowStr = Integer.toHexString(argInt[position]);


        byte mByteHigh = (byte) Integer.parseInt(highStr, 16);
        byte mByteLow = (byte) Integer.parseInt(lowStr, 16);


        // Masking the low byte stops its sign spreading: high 0x01, low 0x2C give 300.
        return (short) ((mByteHigh << 8) | ((mByteLow & 0xff)));
    }

    /**
     * 处理蓝牙时间指令 年-月-日-时-分
     */
    private byte[] getSystemdate(byte cmd_head, byte cmd_length, byte cmd_category) {
        time = new Time();
        time.setToNow();

        // Length 0x0B gives 11 bytes; indexes 0 to 9 are written and index 10 stays 0.
        byte[] mBytesTodaysDate = new byte[cmd_length];
        mBytesTodaysDate[0] = cmd_head;// 5A
        mBytesTodaysDate[1] = cmd_length;//同步时间的话Length是0x0B
        mBytesTodaysDate[2] = cmd_category;//类别

        // Time.year is the full year and Time.month counts from 0, hence the offset and the +1.
        mBytesTodaysDate[3] = (byte) (time.year - 2000);
        mBytesTodaysDate[4] = (byte) (time.month + 1);
        mBytesTodaysDate[5] = (byte) time.monthDay;
        mBytesTodaysDate[6] = (byte) time.hour;
        mBytesTodaysDate[7] = (byte) time.minute;


        int sum = 0;
        // Bytes 8 to 10 are still 0 here, so only header and date are summed; for the start
        // command the header adds 0x5A + 0x0B + 0x01 = 0x66.
        for (byte info : mBytesTodaysDate) {
            sum += info;
        }
        byte check = (byte) (sum & 0xFF);//求和取低8位
        mBytesTodaysDate[8] = check;//数据校验，求和取Checksum
        mBytesTodaysDate[9] = (byte) 0x00;//表尾
        return mBytesTodaysDate;
    }

    /**
     * 发送类别为5的时间指令
     */
    private void sendDataByte() {
        // Category 0x05 marks the time command; the date bytes are refreshed on each call.
        byte[] arrayTime = getSystemdate(CMD_HEAD, (byte) 0x0B, (byte) 0x05);

        writeDataToCharacteristic(mIDeviceCallback, arrayTime);// 发送数据
    }


    /**
     * 开始指令 命令01
     */
    private void sendStartByte() {
        // Same layout and timestamp as the time command except category 0x01, so its checksum is 4
        // lower, modulo 256.
        byte[] arrayTime = getSystemdate(CMD_HEAD, (byte) 0x0B, (byte) 0x01);

        writeDataToCharacteristic(mIDeviceCallback, arrayTime);// 发送数据
    }

}
