/*
 * Drives a thermometer through one GATT characteristic. After service discovery it turns on
 * notifications for that characteristic and writes set_time_cmd. parse answers the device's
 * acknowledgement by writing start_cmd, and a Timer writes get_temperature_cmd every 10 s,
 * starting 10 s later. Every notification passes through parse, which turns the space-separated
 * hex text back into bytes and, for a temperature frame, returns JSON with deviceType 5 and the
 * reading to one decimal place. The polling task and parse share mIDeviceCallback, which
 * onServicesDiscovered sets.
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
 * 爱国者体温计
 */
public class AgioThermometerInfo extends DeviceInfo {
    private static final String MI_SERVICE_ID = "00005500-d102-11e1-9b23-00025b00a5a5";
    private static final String MI_SERVICE_CHAR_ID = "00005501-d102-11e1-9b23-00025b00a5a5";
    private String deviceName = "aigo";
    private String deviceMac = "";

    public AgioThermometerInfo(Context context) {
        this(context, null);
    }

    public AgioThermometerInfo(Context context, MMBluetooth btHelper) {
        super(context, btHelper);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    /**
     * Stops the polling so that no command is written after the connection is closed; the next
     * onServicesDiscovered starts a new timer and task.
     */
    @Override
    public void closeBluetoothGatt() {
        super.closeBluetoothGatt();
        if (timer != null) {
            timer.cancel();
            timer = null;
            task = null;
        }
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

    /**
     * Reads, writes and notifications all go through the characteristic, so this and the other
     * descriptor overrides do nothing.
     */
    @Override
    public void readDataFromDescriptor(IDeviceCallback callback) {

    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback callback, byte[] data) {

    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback callback) {
        BleLog.e(TAG,"enableNotificationOfCharacteristic ------------- ");
        super.enableNotificationOfCharacteristic(callback, MI_SERVICE_ID,
                MI_SERVICE_CHAR_ID);
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback callback) {

    }

    /**
     * Fixed frames sent as they are: set_time_cmd first, start_cmd only after the device
     * acknowledges it, and get_temperature_cmd on every timer tick.
     */
    public static byte[] set_time_cmd = {(byte) 0xff, 0X13, 0X02, 0X09, (byte) 0xff, (byte) 0xfe};
    public static byte[] start_cmd = {(byte) 0xff, 0X11, 0X00, (byte) 0xfe};
    public static byte[] get_temperature_cmd = {(byte) 0xff, 0X01, 0X00, (byte) 0xfe};

    @Override
    public void onServicesDiscovered(final IDeviceCallback callback) {
        // Stored for the field-initialized task and for parse, which writes start_cmd through it.
        mIDeviceCallback=callback;
        enableNotificationOfCharacteristic(callback);
        writeDataToCharacteristic(callback,set_time_cmd);

        // A task is scheduled only while timer is null, so a second discovery on a live connection
        // does not add a second poller.
        if(timer ==null){
            timer = new Timer();
            // The field task is non-null from construction, so the first schedule uses it; a task
            // that captures callback is built here only after closeBluetoothGatt has cleared task.
            if(null==task) {
                task = new TimerTask() {
                    @Override
                    public void run() {
                        // Once the link is down the timer cancels itself, so ticks stop even
                        // without closeBluetoothGatt.
                        if (!isConnected()) {
                            if (timer != null) {
                                timer.cancel();
                            }
                            return;
                        }
                            if (null != callback) {
                                writeDataToCharacteristic(callback, get_temperature_cmd);
                            }
                    }
                };
            }
            // First write after 10 000 ms, then one every 10 000 ms.
            timer.schedule(task, 10000,10000);
        }
    }

    /**
     * Default poll task. It reads mIDeviceCallback on each tick, so it writes through whichever
     * callback the latest onServicesDiscovered stored.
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
            if (null != mIDeviceCallback) {
                writeDataToCharacteristic(mIDeviceCallback, get_temperature_cmd);
            }
        }
    };
    private Timer timer;
    @Override
    public String parse(int UUID_TYPE, String data) {
        BleLog.e(TAG," 爱国者体温计数据解析 "+data);
        JSONObject object = new JSONObject();
        String[] strs = new String[]{};
        // An empty string would split into one empty token and fail parseInt, so it is kept as
        // zero tokens and parse returns null; any non-hex token throws NumberFormatException.
        if (data.length() > 0) {
            strs = data.split(" ");
        }
        byte[] datas = new byte[strs.length];
        for (int i = 0; i < strs.length; i++) {
            datas[i] = (byte) Integer.parseInt(strs[i], 16);
        }

        if ((datas != null) && (datas.length > 0)) {
            //将byte数组转换成16进制字符串
            final StringBuilder stringBuilder = new StringBuilder(datas.length);
            // Re-encodes each byte as two upper-case hex digits with no separators, so the prefix
            // checks do not depend on the case or padding of the input: "ff 1 2" becomes "FF0102".
            for (byte byteChar : datas) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            String message = stringBuilder.toString().trim();
            message = message.replace(" ", "");
            BleLog.d("cjy", message);
            if (message.startsWith("FF0102")) {
                // Characters 6 to 10 are the fourth and fifth bytes, read as one big-endian value
                // in tenths of a degree: FF 01 02 01 6D FE gives 0x016D = 365, formatted "36.5".
                int temperature = Integer.parseInt(message.substring(
                        6, 10), 16);
                // Any reading under 320 is reported as 32.0.
                if (temperature < 320) {
                    temperature = 320;
                }
                DecimalFormat decimalFormat=new DecimalFormat("0.0");
                String temp = decimalFormat.format(temperature / 10f);
                try {
                    object.put("deviceType", 5);
                    object.put("temperature", temp);
                    // Only temperature frames return JSON; acknowledgements and unknown frames
                    // fall through to null.
                    return object.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (message.equalsIgnoreCase("FF1300FE")) {
                BleLog.d("cjy", "设置测量时间成功！");
                // This is the reply to set_time_cmd, and measuring is started only once it
                // arrives.
                writeDataToCharacteristic(mIDeviceCallback, start_cmd);
            } else if (message.equalsIgnoreCase("FF110101FE")) {
                BleLog.d("cjy", "开始测量！");
            }
        }
        return null;
    }
}
