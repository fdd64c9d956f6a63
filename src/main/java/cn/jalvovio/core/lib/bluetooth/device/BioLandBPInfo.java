/*
 * Talks to a blood pressure or blood glucose meter over Bluetooth LE and turns its notification
 * packets into JSON strings. onServicesDiscovered subscribes to CHARACTERISTIC_NOTIFY, stores the
 * callback and, 2000 ms later, posts message 0 to mUIHandler. That message builds a time command
 * with getSystemdate and writes it through writeDataToCharacteristic. parse reads each packet as
 * space-separated hex, checks the 0x55 header and learns the device type from a type packet; it
 * passes result packets to getDeviceData, which uses getShort and, for glucose, swithXueTang.
 * deviceType persists between calls, so glucose results are ignored until a type packet has set it
 * to BGM.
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

import java.math.RoundingMode;
import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bioland 血压计 血糖仪
 */
public class BioLandBPInfo extends DeviceInfo {

    // 血压仪测量后的测量值为 收缩压,舒张压,心率

    public static final String BP_NAME = "Bioland-BPM";// 血压计
    public static final String BG_NAME = "Bioland-BGM";// 血糖仪

    /**
     * Values compared with deviceType, which parse copies from byte 5 of the type packet; any
     * other value makes parse skip every result branch.
     */
    public static final int BPM = 1;//血压计
    public static final int BGM = 2;//血糖仪

    /**
     * Service holding the characteristics below; reads and writes use MI_SERVICE_CHAR_ID, while
     * onServicesDiscovered subscribes to CHARACTERISTIC_NOTIFY.
     */
    private static final String MI_SERVICE_ID = "00001000-0000-1000-8000-00805f9b34fb";

    public static String MI_SERVICE_CHAR_ID = "00001001-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_NOTIFY
            = "00001002-0000-1000-8000-00805f9b34fb";

    private String deviceMac;

    protected String deviceName = BP_NAME;

    /**
     * Starts as BPM and is overwritten by each type packet, so it decides how later result packets
     * are decoded.
     */
    protected int deviceType = BPM;


    /**
     * Header, length and category of the time command; the length byte also sizes the array
     * getSystemdate builds, giving 11 bytes.
     */
    private static final byte CMD_HEAD = (byte) 0x5A;
    private static final byte CMD_LENGTH_TEN = (byte) 0x0B;
    private static final byte CMD_CATEGORY_FIVE = (byte) 0x05;

    /**
     * Last decoded pressure reading as three comma-separated numbers; parse sets it from a 0x03
     * packet and clears it in the same call.
     */
    private String tempValueBP;
    private String tempValueBG;

    /**
     * Replaced by a fresh instance on every getSystemdate call.
     */
    private Time time = null;

    public BioLandBPInfo(Context context) {
        this(context, null);
    }

    public BioLandBPInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
        initDeviceInfo();
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    /**
     * The constructor calls this before handing deviceName to setDeviceName, so the name set here
     * is the one registered.
     */
    public void initDeviceInfo() {
        deviceType = BPM;
        deviceName = BP_NAME;
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates this object; what 0 is the only message handled.
     */
    private final Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                sendDataByte();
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
        // sendDataByte later writes through this stored callback when the handler fires.
        this.mIDeviceCallback = mIDeviceCallback;
        BleLog.e(TAG, "发现服务回调");
        super.enableNotificationOfCharacteristic(mIDeviceCallback, MI_SERVICE_ID, CHARACTERISTIC_NOTIFY);
        // The first time command goes out 2000 ms after the subscription request rather than in
        // this call.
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
        // Only code 4 is decoded; any other code returns null before the packet is read.
        if (code == 4) {
            strings = hexValue.split(" ");
        }
        if (strings == null)
            return null;
        int length = strings.length;
        int[] arrayInt = new int[length];
        // A packet such as "55 10 00" becomes {0x55, 0x10, 0x00}; a non-hex or empty token throws
        // NumberFormatException out of parse.
        for (int i = 0; i < strings.length; i++) {// 将16进制转为10进制
            arrayInt[i] = Integer.parseInt(strings[i], 16);
        }
        BleLog.e(TAG, "parse------data=" + hexValue);

        int head_data = arrayInt[0];
        if (head_data != 0x55) {
            return null;
        }
        // A type packet sets deviceType from byte 5 and answers with the time command; the branch
        // for the new type then still runs on this same packet.
        if (arrayInt.length >= 10 && arrayInt[1] == 0x10 && arrayInt[2] == 0x00) {//设备类型确认
            deviceType = arrayInt[5];
            mUIHandler.sendEmptyMessage(0);//获取设备类型后发送数据
        }

        if (deviceType == BPM) {
            // 0x01 repeats the time command; 0x04 reports a stored reading only if the 0x03 packet
            // has not already reported and cleared it.
            if (arrayInt.length == 6 && arrayInt[1] == 0x06) {//此时的arrayInt[2]的数值可能是1或者是4
                // An ack with sub-code 0x01 is answered by sending the time command again.
                if (arrayInt[2] == 0x01) {
                    mUIHandler.sendEmptyMessage(0);
                } else if (arrayInt[2] == 0x04 && tempValueBP != null) {
                    // 血压仪测量完之后才把测量的数据返回

                    Log.e(TAG, "我收到结束的包了:" + tempValueBP);
                    String[] strings1 = tempValueBP.split(",");
                    try {
                        jsonObject.put("deviceType", 3);
                        jsonObject.put("gaoya", strings1[0]);
                        jsonObject.put("diya", strings1[1]);
                        jsonObject.put("xinlv", strings1[2]);
                        return jsonObject.toString();

                    } catch (JSONException e) {
                    }

                }
            } else if (arrayInt.length >= 13 && arrayInt[1] == 0x0F && arrayInt[2] == 0x03) {


                // The reading is returned here; the stored copy is then cleared, so the 0x04 end
                // packet does not report the same measurement again.
                tempValueBP = getDeviceData(deviceType, arrayInt);
                Log.e(TAG, "血压结果值:" + tempValueBP);
                mUIHandler.sendEmptyMessage(0);//收到测量结果后发送数据


                // The branch requires at least 13 values, so getDeviceData yields three parts,
                // e.g. "120,80,72", mapped to the three keys in that order.
                String[] strings1 = tempValueBP.split(",");
                tempValueBP = null;
                try {
                    // deviceType 3 marks a pressure reading and 4 a glucose reading; a
                    // JSONException falls through to the final return null.
                    jsonObject.put("deviceType", 3);
                    jsonObject.put("gaoya", strings1[0]);
                    jsonObject.put("diya", strings1[1]);
                    jsonObject.put("xinlv", strings1[2]);
                    return jsonObject.toString();

                } catch (JSONException e) {
                }

            }
        } else if (deviceType == BGM) {
            // Glucose packets are matched on byte 2 only, and the converted value is returned from
            // this same call.
            if (arrayInt[2] == 0x03) {// 结果数据包
                tempValueBG = getDeviceData(deviceType, arrayInt);// 血糖仪的结果值
                Log.e(TAG, "血糖结果值:" + tempValueBG);
                try {
                    jsonObject.put("deviceType", 4);//血糖仪
                    jsonObject.put("glucoseValue", tempValueBG);
                    return jsonObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    mUIHandler.sendEmptyMessage(0);
                }

            }
        }
        return null;
    }


    /**
     * 取出返回的数据
     */
    private String getDeviceData(int type, int[] argArrayOfInt) {
        // Returns null for a type other than BPM or BGM, or for a pressure packet of 8 values or
        // fewer.
        String result = null;

        switch (type) {

            case BPM://血压计
                if (argArrayOfInt.length > 8) {
                    // Systolic is the little-endian pair at 8 and 9, the other two are single
                    // bytes 10 and 11: 78 00 50 48 gives "120,80,72".
                    result = getShort(argArrayOfInt, 8) + "," + argArrayOfInt[10] + "," + argArrayOfInt[11];
                }
                break;
            case BGM://血糖仪
                // The raw glucose value is the pair at 9 and 10, then converted: 6C 00 is 108,
                // which becomes "6.0".
                result = getShort(argArrayOfInt, 9) + "";
                result = swithXueTang(result);

                break;
        }
        return result;
    }


    /**
     * 将高位值和低位值用short代替，只取出单个数据
     */
    private short getShort(int[] argInt, int position) {
        // The hex round trip returns the same 0 to 255 value; the byte cast then makes a high byte
        // of 0x80 or more give a negative short.
        String highStr = Integer.toHexString(argInt[position + 1]);
        String lowStr = Integer.toHexString(argInt[position]);


        byte mByteHigh = (byte) Integer.parseInt(highStr, 16);
        byte mByteLow = (byte) Integer.parseInt(lowStr, 16);


        // The low byte is masked so its sign does not spread into the high bits; high 0x01 and low
        // 0x2C give 0x012C = 300.
        return (short) ((mByteHigh << 8) | ((mByteLow & 0xff)));
    }

    /**
     * 处理蓝牙时间指令 年-月-日-时-分
     */
    private byte[] getSystemdate(byte cmd_head, byte cmd_length, byte cmd_category) {
        time = new Time();
        time.setToNow();

        // cmd_length is 0x0B, so the array has 11 bytes; indexes 0 to 9 are written and index 10
        // stays 0.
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
        // Summed while bytes 8 to 10 are still 0, so the checksum covers the header and five date
        // bytes; the header alone adds 0x5A + 0x0B + 0x05 = 0x6A.
        for (byte info : mBytesTodaysDate) {
            sum += info;
        }
        byte check = (byte) (sum & 0xFF);//求和取低8位
        mBytesTodaysDate[8] = check;//数据校验，求和取Checksum
        mBytesTodaysDate[9] = (byte) 0x00;//表尾
        return mBytesTodaysDate;
    }

    /**
     * 血糖单位转换
     */
    private String swithXueTang(String value) {
        // Divides by 18 and keeps exactly one decimal, rounding half up: 100 gives 5.555... and
        // becomes "5.6".
        double tmpValue = Double.parseDouble(value) / 18;

        // getInstance uses the default locale, so the decimal separator follows it.
        NumberFormat nf = NumberFormat.getInstance();

        // 设置保留多少位小数
        nf.setMaximumFractionDigits(1);

        //设置不足位数是否补0
        nf.setMinimumFractionDigits(1);

        //设置舍入模式
        nf.setRoundingMode(RoundingMode.HALF_UP);
        value = nf.format(tmpValue);
        return value;
    }

    /**
     * 发送类别为5的时间指令
     */
    private void sendDataByte() {
        byte[] arrayTime = getSystemdate(CMD_HEAD, CMD_LENGTH_TEN, CMD_CATEGORY_FIVE);

        // Relies on the callback saved by onServicesDiscovered.
        writeDataToCharacteristic(mIDeviceCallback, arrayTime);// 发送数据
    }

}
