/*
 * Drives a Bluetooth LE body-fat scale. After services are discovered it turns on notifications
 * and, once per instance, starts a background thread that sends 8-byte setup frames: unit, user
 * sync, user profile, date, then time. Each outgoing frame is AC, type byte, command byte, three
 * payload bytes, CC and a checksum that getByte7 computes from bytes 2–6. Incoming notifications
 * reach parse as space-separated hex bytes, and byte 6 picks the frame kind. Body-composition
 * values arriving over several frames collect in the shared jsonObject and are returned together
 * as one JSON string once all are present.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;
import android.text.TextUtils;

import cn.jalvovio.core.lib.bluetooth.BleManager;
import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class IcomonInfo extends DeviceInfo {
    private String deviceName = "icomon";
    private String deviceName1 = "SWAN";
    private String deviceMac = "";
    /**
     * Unit label put into the JSON as "unit". The setup thread and parse both set it to "kg", and
     * parse also resets it after each frame of eight or more tokens.
     */
    private String unit = "";

    /**
     * Hex text of the type byte sent as byte 1 of every setup frame and parsed with radix 16, so
     * the default "02" gives 0x02. parse overwrites it with byte 0 of each received frame, and the
     * setup thread starts only while it is non-empty.
     */
    private String deviceType = "02";

    /**
     * Service holding characteristic ffb1, which writeDataToCharacteristic writes, and ffb2, whose
     * notifications are enabled.
     */
    private static final String MI_SERVICE_ID_B0     = "0000ffb0-0000-1000-8000-00805f9b34fb";

    private static final String MI_SERVICE_CHAR_ID_B0_1 = "0000ffb1-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_DES_ID_B0_2_1 = "00002901-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_DES_ID_B0_2_2 = "00002902-0000-1000-8000-00805f9b34fb";

    private static final String MI_SERVICE_CHAR_ID_B0_2 = "0000ffb2-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_DES_ID_00_2_2 = "00002902-0000-1000-8000-00805f9b34fb";


    private static final String MI_SERVICE_CHAR_ID_B0_3 = "0000ffb3-0000-1000-8000-00805f9b34fb";


    public static final String MI_SERVICE_ID_00_1 = "D618D000-6000-1000-8000-000000000000";
    private static final String MI_SERVICE_CHAR_ID_00_1 = "D618D001-6000-1000-8000-000000000000";
    private static final String MI_SERVICE_CHAR_ID_00_2 = "D618D002-6000-1000-8000-000000000000";




    /**
     * First byte of every frame; getByte7 computes a checksum only when data[0] equals this value.
     */
    public static final byte FLAG = (byte) 0xac;
    public static final byte USER_ID = 1;
    public static final byte SYNC_USER_ID = (byte) 0xfa;
    public static final byte SETTING = (byte) 0xcc;
    /**
     * Sentinel 0xFF, returned by changeUnitCmd for an unknown unit and by getByte7 when a frame
     * does not start with FLAG.
     */
    public static final byte DEVICE_UNKNOW = (byte) 0xff;


    /**
     * Result that parse builds up. It keeps its keys across calls and is replaced only after a
     * complete body-composition result, so a weight from an earlier CE or CA frame is still
     * present when CB frames arrive.
     */
    JSONObject jsonObject = new JSONObject();


    public IcomonInfo(Context context) {
        this(context, null);

    }

    public IcomonInfo(Context context, MMBluetooth bluetooth) {
        super(context, bluetooth);
        setDeviceName(deviceName);
        setDeviceName(deviceName1);

    }


    /**
     * 反馈：单位
     */
    private byte[] changeUnit(byte DEVICE_TYPE, int unit) {
        // Builds the unit frame AC, type, FE, 06, unit, 00, CC, checksum. An unknown unit leaves
        // byte 4 at its array default 0, which is the same byte as kg.
        byte[] data = new byte[8];
        data[0] = FLAG;
        data[1] = DEVICE_TYPE;
        data[2] = (byte) 0xfe;
        data[3] = 0x06;
        byte unit1 = changeUnitCmd(unit);
        if (unit1 != DEVICE_UNKNOW) {
            data[4] = unit1;
        }

        data[5] = 0x00;
        data[6] = (byte) 0xcc;
        data[7] = getByte7(data);
        return data;
    }

    /**
     * 单位命令
     */
    public static byte changeUnitCmd(int unit) {
        // Maps unit codes 0–3 to the byte of the same value; any other int yields DEVICE_UNKNOW.
        byte unitCmd = DEVICE_UNKNOW;
        switch (unit) {
            case 0:
                unitCmd = 0x00;
                break;
            case 1:
                unitCmd = 0x01;
                break;
            case 2:
                unitCmd = 0x02;
                break;
            case 3:
                unitCmd = 0x03;
                break;
            default:
                break;
        }
        return unitCmd;
    }


    /**
     * 计算校验位
     */
    public static byte getByte7(byte[] data) {
        // Checksum over bytes 2–6 only, so data needs at least seven elements; bytes 0, 1 and 7
        // are not included.
        byte dataByte7 = DEVICE_UNKNOW;
        if (data[0] == FLAG) {
            int dataCount = 0;
            for (int i = 2; i < 7; i++) {
                // Adds signed bytes, so 0xFE counts as -2, but after masking the result equals the
                // unsigned sum mod 256. For the kg frame, FE+06+00+00+CC gives -2+6+0+0-52 = -48,
                // and -48 & 0xFF = 0xD0.
                dataCount += data[i];
            }
            dataByte7 = (byte) (dataCount & 0x000000ff);
        }
        return dataByte7;
    }

    /**
     * 获取日期
     */
    public static String getDate() {
        // Two-digit year, month and day from the device clock in the default time zone; writeDate
        // cuts the string into three pairs.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyMMdd");
        String date = sDateFormat.format(new Date(System
                .currentTimeMillis()));
        return date;
    }

    /**
     * 获取时间
     */
    public static String getTime() {
        // Hour in 24-hour form, minute and second; writeTime cuts the string into three pairs.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("HHmmss");
        String date = sDateFormat.format(new Date(System
                .currentTimeMillis()));
        return date;
    }


    /**
     * 字符转字节数组
     */
    public static byte[] hexStringToBytes(String hexString) {
        // Returns null for null or empty input. With an odd length the last character is dropped,
        // because the length is halved with integer division.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Uppercasing lets lowercase input such as "af" match the uppercase digit table in toByte.
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // High nibble from the even character and low nibble from the next: "AF" gives 0xA <<
            // 4 | 0xF = 0xAF.
            d[i] = (byte) (toByte(hexChars[pos]) << 4 | toByte(hexChars[pos + 1]));
        }
        return d;
    }


    private static byte toByte(char c) {
        // The character's position in the digit string is its nibble value, so 'C' gives 12.
        byte b = (byte) "0123456789ABCDEF".indexOf(c);
        return b;
    }

    /**
     * 反馈：日期
     */
    private void  writeDate(byte DEVICE_TYPE) {

        // Sends AC, type, FD, year, month, day, CC, checksum. Each pair is parsed as a decimal
        // number, so a month "12" goes out as 12 (0x0C), not 0x12.
        String date = getDate();
        byte[] data = new byte[8];
        data[0] = FLAG;
        data[1] = DEVICE_TYPE;
        data[2] = (byte) 0xfd;
        data[3] = (Integer.valueOf(date.substring(0, 2))).byteValue();

        data[4] = Integer.valueOf(date.substring(2, 4)).byteValue();
        data[5] = Integer.valueOf(date.substring(4, 6)).byteValue();
        data[6] = (byte) 0xcc;
        data[7] = getByte7(data);

        BleManager.getInstance().writeDataToCharacteristic(data);

    }


    /**
     * 反馈：时间
     */
    private void writeTime(byte DEVICE_TYPE) {

        // Same layout as writeDate with command FC and hour, minute and second; a minute "45" goes
        // out as 45 (0x2D).
        String time = getTime();
        byte[] data = new byte[8];
        data[0] = FLAG;
        data[1] = DEVICE_TYPE;
        data[2] = (byte) 0xfc;
        data[3] = (Integer.valueOf(time.substring(0, 2))).byteValue();
        data[4] = ((Integer.valueOf(time.substring(2, 4)))).byteValue();


        data[5] = ((Integer.valueOf(time.substring(4, 6)))).byteValue();
        data[6] = (byte) 0xcc;
        data[7] = getByte7(data);

        BleManager.getInstance().writeDataToCharacteristic(data);

    }

    /**
     * 反馈：同步用户
     */
    private void writeUser(byte DEVICE_TYPE) {
        // Frame AC, type, FA, 01, 00, 00, CC, checksum. Bytes 4 and 5 are never set and stay 0,
        // and the user id is always the constant 1.
        byte[] data = new byte[8];
        data[0] = FLAG;
        data[1] = DEVICE_TYPE;
        data[2] = SYNC_USER_ID;
        data[3] = USER_ID;

        data[6] = (byte) 0xcc;

        data[7] = getByte7(data);


        BleManager.getInstance().writeDataToCharacteristic(data);
    }

    /**
     * 反馈：陪护的个人数据
     */
    private void writeUserInfo(byte DEVICE_TYPE) {

        // Profile frame AC, type, FB, sex, age, height, CC, checksum, read from personBean at the
        // moment of the call.
        byte[] data = new byte[8];
        data[0] = FLAG;
        data[1] = DEVICE_TYPE;
        data[2] = (byte) 0xfb;
        // The byte cast keeps only the low eight bits of the sex value.
        data[3] = (byte) personBean.getSex();
        // Age and height go through a hex round trip, padded to two digits: 175 -> "af" -> 0xaf,
        // 10 -> "0a" -> 0x0a. Above 255 only the first two hex digits are used.
        data[4] = ((hexStringToBytes(String.format("%02x", personBean.getAge())))[0]);

        data[5] = ((hexStringToBytes(String.format("%02x", personBean.getHeight())))[0]);
        data[6] = (byte) 0xcc;

        data[7] = getByte7(data);


        BleManager.getInstance().writeDataToCharacteristic(data);


    }

    @Override
    public void onServicesDiscovered(final IDeviceCallback callback) {
        BleLog.e(TAG, "onServicesDiscovered ");
        // Requests notifications on ffb2 (with its 0x2901 and 0x2902 descriptors) and on D618D002
        // (with 0x2902) before the setup thread writes anything.
        enableNotificationOfCharacteristic(callback, MI_SERVICE_ID_B0, MI_SERVICE_CHAR_ID_B0_2);
        enableNotificationOfDescriptor(callback, MI_SERVICE_ID_B0, MI_SERVICE_CHAR_ID_B0_2, MI_SERVICE_CHAR_DES_ID_B0_2_1);
        enableNotificationOfDescriptor(callback, MI_SERVICE_ID_B0, MI_SERVICE_CHAR_ID_B0_2, MI_SERVICE_CHAR_DES_ID_B0_2_2);
        enableNotificationOfCharacteristic(callback, MI_SERVICE_ID_00_1, MI_SERVICE_CHAR_ID_00_2);
        enableNotificationOfDescriptor(callback, MI_SERVICE_ID_00_1, MI_SERVICE_CHAR_ID_00_2, MI_SERVICE_CHAR_DES_ID_00_2_2);

        // Runs the setup only once per instance. isSettingUser turns true right after the thread
        // starts, so later discoveries skip this block.
        if (!TextUtils.isEmpty(deviceType) && !isSettingUser) {
            // The five writes are separated by 200 ms sleeps, so they run on their own thread in a
            // fixed order: unit, user sync, profile, date, time.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Sends unit code 0, which is kg, and records "kg" to match.
                    BleManager.getInstance().writeDataToCharacteristic(changeUnit((byte) Integer.parseInt(deviceType, 16),  0));
                    unit = "kg";
                    try {
                        // A 200 ms gap between frames; if the thread is interrupted, the exception
                        // is only printed and the next write goes ahead at once.
                        sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    writeUser((byte) Integer.parseInt(deviceType, 16));
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Only this write is wrapped. An exception skips the user data, but the date
                    // and time are still sent.
                    try {
                        writeUserInfo((byte) Integer.parseInt(deviceType, 16));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    writeDate((byte) Integer.parseInt(deviceType, 16));
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    writeTime((byte) Integer.parseInt(deviceType, 16));

                }
            };
            thread.start();
            isSettingUser = true;
        }


    }

    /**
     * Guards the one-time setup in onServicesDiscovered; this class never sets it back to false.
     */
    boolean isSettingUser = false;

    /**
     * No-op; notifications are enabled with explicit UUIDs in onServicesDiscovered.
     */
    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback callback) {

    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback callback) {

    }

    @Override
    public void readDataFromCharacteristic(final IDeviceCallback callback) {

    }


    @Override
    public void readDataFromDescriptor(final IDeviceCallback callback) {

    }

    /**
     * Every frame written through this instance goes to characteristic ffb1 of service ffb0.
     */
    @Override
    public void writeDataToCharacteristic(IDeviceCallback callback, byte[] data) {
        super.writeDataToCharacteristic(callback, MI_SERVICE_ID_B0, MI_SERVICE_CHAR_ID_B0_1, data);
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback callback, byte[] data) {

    }

    @Override
    public String parse(int type, String value) {
        // Only type 4 is decoded. Any other type, a frame with fewer than eight tokens, or a
        // JSONException ends in null.
        switch (type) {
            case 4:
                // 00 00 03 75 02 00 05 B0

                try {
                    // Expects space-separated two-character hex bytes in uppercase, since the
                    // checks below compare against strings such as "CE" and "FE".
                    String[] strs = value.split(" ");
                    if (null != strs && strs.length >= 8) {

                        // deviceType 7 and bodyFat 1 are added on every decoded frame, whatever
                        // its kind.
                        jsonObject.put("deviceType", 7);
                        jsonObject.put("bodyFat", 1);
                        unit = "kg";
                        // Keeps byte 0 as the type byte for later setup frames.
                        deviceType=strs[0];
                        String measure = strs[1];
                        String byte2Str = strs[2];
                        String byte3Str = strs[3];
                        String byte4Str = strs[4];
                        String byte5Str = strs[5];
                        String byte6Str = strs[6];
                        String byte7Str = strs[7];

                        // Byte1->Measurement;    00:称重中      01:称重结束 02:体阻抗测量中 03: 体阻抗测量结束 FF:计算中
                        //Byte2-3->Weight/10 （单位：Kg）

                        if ("00".equals(measure)) {
                        } else if ("01".equals(measure)) {
                        } else if ("02".equals(measure)) {
                        } else if ("03".equals(measure)) {
                        } else if ("FF".equals(measure)) {
                        }


                        // Byte 6 selects the frame kind. Kinds C6–C9 add nothing, CC changes only
                        // the unit, and only CA or a complete CB returns a string.
                        if ("CE".equals(byte6Str)) {
                            //最近一次测量数据
                            jsonObject.put("operationType", "0");
                            //返回原始值 0
                            jsonObject.put("weight", "" + (Integer.parseInt(byte2Str + byte3Str, 16) / 10.0F));
                            // A CE frame stores weight and unit but falls through to the final
                            // return null, so its values remain in jsonObject.
                            jsonObject.put("unit", unit);
                            BleLog.e(TAG, (String) null);

                        } else if ("CA".equals(byte6Str)) {
                            //称重结束数据
                            BleLog.e(TAG, (String) null);

                            // Weight is bytes 2–3 read as one big-endian hex number in tenths:
                            // "02" "D5" gives 0x02D5 = 725, stored as "72.5". The object is
                            // returned but not cleared, so this weight is still there for later CB
                            // frames.
                            jsonObject.put("operationType", "1");
                            //返回原始值 0
                            jsonObject.put("weight", "" + (Integer.parseInt(byte2Str + byte3Str, 16) / 10.0F));
                            jsonObject.put("unit", unit);
                            if (jsonObject != null && jsonObject.has("operationType")) {
                                return jsonObject.toString();
                            }
                        } else if ("CB".equals(byte6Str)) {
                            //体阻抗测量结束数据

                            BleLog.e(TAG, "operationType 1 " + value);

                            // Only frames whose byte 2 is FE are decoded. Byte 3 then names the
                            // field, and bytes 4–5 hold its value as a big-endian hex number.
                            if ("FE".equals(byte2Str)) {
                                BleLog.e(TAG, "operationType 2 " + value);
                                jsonObject.put("operationType", "2");
                                // 00 体重
                                if ("00".equals(byte3Str)) {
                                    BleLog.e(TAG, "operationType  00");
                                    // Weight in tenths. BMI divides it by (height / 100) squared:
                                    // 72.5 with height 175 gives 72.5 / (1.75 × 1.75) ≈ 23.67.
                                    float realWeight = Integer.parseInt(byte4Str + byte5Str, 16) / 10.0F;
                                    jsonObject.put("weight", "" + realWeight);
                                    jsonObject.put("bmi", (float) (realWeight / (personBean.getHeight() / 100.0 * (personBean.getHeight() / 100.0))));
                                }
                                //05 肌肉率
                                else if ("05".equals(byte3Str)) {
                                    BleLog.e(TAG, "operationType  05     :  " + value);
                                    // Bytes 4–5 are a percentage in tenths, turned into a mass
                                    // using the stored weight. 0x01C2 = 450 gives 45.0 %, and with
                                    // weight "72.5" that is about 32.6. Without an earlier weight,
                                    // optDouble returns 0.0 and muscle becomes 0.
                                    String muscle = "" + Integer.parseInt(byte4Str + byte5Str, 16) / 10.0F / 100.0F * jsonObject.optDouble("weight", 0.0);
                                    jsonObject.put("muscle", muscle);

                                }
                                // 06 基礎代謝
                                else if ("06".equals(byte3Str)) {
                                    BleLog.e(TAG, "operationType  06     :  " + value);

                                    // Stored as the raw integer, with no scaling.
                                    String bmr = "" + Integer.parseInt(byte4Str + byte5Str, 16);
                                    jsonObject.put("bmr", bmr);
                                }
                                // 07 骨量
                                else if ("07".equals(byte3Str)) {
                                    BleLog.e(TAG, "operationType  07     :  " + value);

                                    // In tenths: 0x0019 = 25 gives 2.5.
                                    String bone = "" + Integer.parseInt(byte4Str + byte5Str, 16) / 10.0F;
                                    jsonObject.put("bone", bone);

                                }
                                ////08 含水率
                                else if ("08".equals(byte3Str)) {
                                    BleLog.e(TAG, "operationType  08     :  " + value);
                                    // In tenths, like bone: 0x0226 = 550 gives 55.0.
                                    String water = "" + Integer.parseInt(byte4Str + byte5Str, 16) / 10.0F;
                                    jsonObject.put("water", water);
                                }
                                // 02 内脏脂肪
                                else if ("02".equals(byte3Str)) {
                                    BleLog.e(TAG, "operationType  08     :  " + value);
                                    // Also in tenths: 0x0064 = 100 gives 10.0.
                                    String inFat = "" + Integer.parseInt(byte4Str + byte5Str, 16) / 10.0F;
                                    jsonObject.put("inFat", inFat);
                                }
                            }

                            // The full result is returned only once water, bone, bmr, muscle and
                            // inFat have all arrived, possibly over several frames. It is then
                            // cleared, so the next measurement starts empty.
                            if (jsonObject != null
                                    && jsonObject.has("operationType")
                                    && jsonObject.has("water")
                                    && jsonObject.has("bone")
                                    && jsonObject.has("bmr")
                                    && jsonObject.has("muscle")
                                    && jsonObject.has("inFat")){
                                String result = jsonObject.toString();
                                jsonObject = new JSONObject();
                                return result;
                            }

                        } else if ("CC".equals(byte6Str)) {
                            //单位

                            if ("06".equals(byte3Str)) {
                                // When byte 3 is 06, the byte 4 codes 00–03 match the codes
                                // changeUnitCmd accepts; any other code leaves unit unchanged.
                                if ("00".equals(byte4Str)) {
                                    unit = "kg";
                                } else if ("01".equals(byte4Str)) {
                                    unit = "LB";
                                } else if ("02".equals(byte4Str)) {
                                    unit = "ST";
                                } else if ("03".equals(byte4Str)) {
                                    unit = "斤";
                                }
                                BleLog.e("单位", " " + unit + " " + byte4Str);

                            }

                        } else if ("C9".equals(byte6Str)) {
                            //离线体阻抗测量结束数据

                        } else if ("C8".equals(byte6Str)) {
                            //离线数据存储剩余

                        } else if ("C7".equals(byte6Str)) {
                            //解绑用户

                        } else if ("C6".equals(byte6Str)) {
                            //上传数据结束

                        }


                        // Reset after each frame of eight or more tokens, so the next frame starts
                        // from kg again.
                        unit = "kg";
                    }

                } catch (JSONException e) {
                    BleLog.e(TAG, e.toString());
                }
                break;
        }
        return null;
    }


}
