/*
 * Exchanges step, distance, calorie and hourly sleep data with a device over one GATT service.
 * After discovery it enables notifications, then a background thread writes a clock-and-profile
 * packet, the readDayData request and hourly sleep requests. Each packet built here is 20 bytes
 * starting with 170, with a command in byte 1 and a byte-sum check in byte 19. Replies reach parse
 * as space-separated hex tokens, and token 18 tells step totals (04) from one hour of sleep (03).
 * readSleepdDatas sizes the sleep arrays and marks hours pending; parse reports sleep totals only
 * when none is pending.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;
import android.text.format.Time;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class HeKeSportInfo extends DeviceInfo {


    private static final String HEKE_SERVICE_ID = "0000FFF0-0000-1000-8000-00805f9b34fb";
    private static final String HEKE_SYN_CHAR_ID = "0000FFF1-0000-1000-8000-00805f9b34fb";
    private static final String HEKE_BIND_CHAR_ID = "0000FFF2-0000-1000-8000-00805f9b34fb";
    /**
     * 00002902 is the standard Client Characteristic Configuration descriptor and 00002901 the
     * standard Characteristic User Description.
     */
    private static final String HEKE_SYN_DES_ID = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String HEKE_SYN_DES_ID2 = "00002901-0000-1000-8000-00805f9b34fb";
    private String deviceName = "BCD";
    private String deviceMac = "";

    public HeKeSportInfo(Context context) {
        this(context, null);
        setDeviceName(deviceName);
    }

    public HeKeSportInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
        setDeviceName(deviceName);
    }

    //必须为每个设备重写下列方法：

    /**
     * 设置特征通知
     */
    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback mIDeviceCallback) {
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
        // The one-argument overrides are empty, so setup calls the inherited overloads with
        // explicit service, characteristic and descriptor IDs.
        enableNotificationOfCharacteristic(mIDeviceCallback, HEKE_SERVICE_ID, HEKE_SYN_CHAR_ID);
        enableNotificationOfDescriptor(mIDeviceCallback, HEKE_SERVICE_ID, HEKE_SYN_CHAR_ID, HEKE_SYN_DES_ID);
        enableNotificationOfDescriptor(mIDeviceCallback, HEKE_SERVICE_ID, HEKE_SYN_CHAR_ID, HEKE_SYN_DES_ID2);
        enableNotificationOfCharacteristic(mIDeviceCallback, HEKE_SERVICE_ID, HEKE_BIND_CHAR_ID);

        // The three-second waits here and in readSleepdDatas run on this thread, not the caller's;
        // an interrupt is only logged and the next write follows at once.
        new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                writeDataToCharacteristic(mIDeviceCallback, HEKE_SERVICE_ID, HEKE_BIND_CHAR_ID, saveUserData());

                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                writeDataToCharacteristic(mIDeviceCallback, HEKE_SERVICE_ID, HEKE_SYN_CHAR_ID, readDayData());

                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                readSleepdDatas(mIDeviceCallback);


            }
        }.start();

    }

    /**
     * 数据分析
     */
    @Override
    public String parse(int type, String value) {

        BleLog.e(TAG, "数据返回 " + value + " UUID_TYPE  " + type);

        JSONObject jsonObject = new JSONObject();


        //步数  距离 热量
        BleLog.e(TAG, "数据返回 " + value);
        // Tokens are hex bytes split on single spaces; replies under 20 tokens, or with any other
        // code in token 18, return null.
        String[] bytes = value.split(" ");

        if (bytes.length >= 20 && bytes[18].equals("04")) {

            int stepHigh = Integer.parseInt(bytes[2], 16);
            int stepLow = Integer.parseInt(bytes[1], 16);
            // Each value is high*256+low: bytes[2]=01 and bytes[1]=2C give 300 steps. Distance
            // and calorie are built the same way.
            String step = "" + (stepHigh * 256 + stepLow);

            int distanceHigh = Integer.parseInt(bytes[4], 16);
            int distanceLow = Integer.parseInt(bytes[3], 16);
            String distance = "" + (distanceHigh * 256 + distanceLow);

            int calorieHigh = Integer.parseInt(bytes[6], 16);
            int calorieLow = Integer.parseInt(bytes[5], 16);
            String calorie = "" + (calorieHigh * 256 + calorieLow);

            try {

                jsonObject.put("deviceType", 1);
                jsonObject.put("step", step);
                jsonObject.put("calorie", calorie);
                jsonObject.put("dist", distance);

                BleLog.e(TAG, jsonObject + "");
                return jsonObject + "";

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (bytes.length >= 20 && bytes[18].equals("03")) {

            BleLog.e(TAG, "返回睡眠数据");

            try {


                // Token 1 picks the hour slot and token 6 is the motion value: tokens "05" and
                // "0C" store light sleep for slot 5.
                int sleepDatacurrent = Integer.parseInt(bytes[6], 16);
                int timeData = Integer.parseInt(bytes[1], 16);
                BleLog.e(TAG, "返回睡眠数据 motion " + sleepDatacurrent + " time " + timeData);
                // Replies are dropped while the arrays are missing or empty or the slot lies past
                // their end; a repeated reply overwrites the slot.
                if (sleepValueMark != null && sleepValueMark.length > 0 && sleepValue != null && sleepValue.length > 0) {
                    if (sleepValueMark.length > timeData) {
                        //标记回传数据
                        sleepValueMark[timeData] = 2;
                        // Motion below 10 counts as deep sleep, 10 to 254 as light and 255 or more
                        // as awake; awake hours add to neither total.
                        if (sleepDatacurrent < 10) {
                            sleepValue[timeData] = 1;//深睡眠
                        } else if (sleepDatacurrent >= 10 && sleepDatacurrent < 255) {
                            sleepValue[timeData] = 2;//浅睡眠
                        } else {
                            sleepValue[timeData] = 3;//清醒
                        }
                    }

                }



                int deepSleep = 0;

                int lightSleep = 0;

                // Any slot still marked 1 was requested but not answered, so parse returns null
                // until the last reply is in; slots marked 0 were never requested and are skipped.
                for (int i = 0; i < sleepValueMark.length; i++) {
                    if (sleepValueMark != null && sleepValueMark[i] == 2) {
                        if (sleepValue[i] == 1)
                            deepSleep++;
                        else if (sleepValue[i] == 2)
                            lightSleep++;
                    }
                    if (sleepValueMark != null && sleepValueMark[i] == 1) {
                        BleLog.e(TAG, "数据未完全返回 " + 1);
                        return null;
                    }

                }


                // Totals count hours: 3 deep and 4 light slots give effectDuration and duration 7,
                // and takeOff is always 0.
                jsonObject.put("deviceType", 2);
                jsonObject.put("deepSleep", deepSleep);
                jsonObject.put("lightSleep", lightSleep);
                jsonObject.put("effectDuration", deepSleep + lightSleep);
                jsonObject.put("takeOff", 0);
                jsonObject.put("duration", lightSleep + deepSleep);

                BleLog.e(TAG, jsonObject + "");
                return jsonObject + "";

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * 写入数据
     */
    @Override
    public void writeDataToCharacteristic(IDeviceCallback mIDeviceCallback, byte[] data) {
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback mIDeviceCallback) {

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
     * Indexed by hour slot and replaced on each readSleepdDatas call, dropping earlier replies;
     * sleepValue holds 1 deep, 2 light, 3 awake; sleepValueMark holds 0 unrequested, 1 pending, 2
     * answered.
     */
    int[] sleepValue;
    int[] sleepValueMark;

    public void readSleepdDatas(IDeviceCallback mIDeviceCallback) {

        Time t = new Time();
        t.setToNow();

        // At 08:15 hour is 9, startHour 2 and endHour 11, so slots 2 to 10 are asked for; before
        // 07:00 the window starts at slot 0.
        int hour = t.hour + 1;
        int startHour = 0;
        if (hour < 7) {
            startHour = 0;
        } else {
            startHour = hour - 7;
        }

        int endHour = hour + 2;


        sleepValue = new int[endHour];

        sleepValueMark = new int[endHour];

        BleLog.e(TAG, "读取用户数据 " + startHour + " startHour " + endHour);

        // Every slot is marked pending before the first request, so a reply for an early hour
        // cannot let parse report totals while later hours are still unasked.
        for (int i = startHour; i < endHour; i++) {
            sleepValueMark[i] = 1;

        }

        for (int i = startHour; i < endHour; i++) {
            BleLog.e(TAG, "读取用户数据 " + startHour + " startHour " + endHour + " i " + i);
            sleepValueMark[i] = 1;
            writeDataToCharacteristic(mIDeviceCallback, HEKE_SERVICE_ID, HEKE_SYN_CHAR_ID, readSleepData(i));
            try {
                // Blocks the calling thread for three seconds per request, so a full window of
                // nine slots takes up to 27 seconds.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public byte[] readSleepData(int index) {
        // Request packet: 170, command 161, the slot index, zeros, and in byte 19 the low byte of
        // the sum of bytes 0 to 18; for index 3 the sum 334 leaves 78.
        byte[] values = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        values[0] = (byte) 170;
        values[1] = (byte) 161;
        values[2] = (byte) index;
        byte add = 0;

        for (int i = 0; i < 19; ++i) {
            add += values[i];
        }

        // Integer.parseInt reads "256" as hex, which is 598; add is a byte between -128 and 127,
        // so add % 598 is add itself.
        String hex = "256";
        int num = Integer.parseInt(hex, 16);
        values[19] = (byte) (add % num);

        BleLog.e(TAG, "读取睡眠数据 " + Arrays.toString(values));

        return values;
    }


    public byte[] saveUserData() {


        Time t = new Time();
        t.setToNow(); // 取得系统时间。

        byte[] values = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        values[0] = (byte) 170;
        values[1] = (byte) 0;


        // Bytes 2 to 6 carry years since 2000, month 1 to 12 because Time.month counts from 0,
        // day, hour and minute; height and weight from personBean each go into one byte, and bytes
        // 9 and 18 are fixed.
        values[2] = (byte)((t.year - 2000));
        values[3] = (byte) (t.month+1);
        values[4] = (byte) t.monthDay;
        values[5] = (byte) t.hour;
        values[6] = (byte) t.minute;


        values[7] = (byte) personBean.getHeight();

        values[8] = (byte) personBean.getWeight();


        values[9] = (byte) 80;

        values[18] = (byte) 132;
        byte add = 0;

        for (int i = 0; i < 19; ++i) {
            add += values[i];
        }

        String hex = "256";
        int num = Integer.parseInt(hex, 16);
        values[19] = (byte) (add % num);

        BleLog.e(TAG, " add  " + add);
        BleLog.e(TAG, " values[19]  " + add % num);

        BleLog.e(TAG, "readDayData " + Arrays.toString(values));
        return values;
    }


    public byte[] readDayData() {


        Time t = new Time();
        t.setToNow(); // 取得系统时间。

        byte[] values = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // No payload, so the check byte is fixed: 170 + 177 = 347, whose low byte is 91.
        values[0] = (byte) 170;
        values[1] = (byte) 177;
        byte add = 0;

        for (int i = 0; i < 19; ++i) {
            add += values[i];
        }

        String hex = "256";
        int num = Integer.parseInt(hex, 16);
        values[19] = (byte) (add % num);



        BleLog.e(TAG, " add  " + add);
        BleLog.e(TAG, " values[19]  " + add % num);

        BleLog.e(TAG, "readDayData " + Arrays.toString(values));
        return values;
    }
}
