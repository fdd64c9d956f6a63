/*
 * Reads heart rate from standard Heart Rate Measurement notifications. Every DeviceInfo operation
 * is forwarded to the parent's generic version with this class's fixed service, characteristic and
 * descriptor UUIDs. onServicesDiscovered first registers the characteristic listener, then writes
 * the notification descriptor. parse turns each notification frame into JSON with deviceType 8 and
 * HeartRate.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MIO 心率手环(LINK / FUSE / ALPHA 2)。使用标准蓝牙心率规范：Heart Rate 服务 0x180D，
 * Heart Rate Measurement 特征 0x2A37(通知)，0x2902 为通知配置描述符。
 */
public class MIOSdkInfo extends DeviceInfo {

    /**
     * Instance initialisers run after super() returns, so these values are already set when the
     * constructor passes them to setDeviceName and setDeviceMac.
     */
    private String deviceName = "MIO";
    private String deviceMac = "";

    private static final String MI_SERVICE_ID = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_ID = "00002a37-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_DES_ID = "00002902-0000-1000-8000-00805f9b34fb";

    public MIOSdkInfo(Context context) {
        this(context, null);
    }

    public MIOSdkInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback callback) {
        super.enableNotificationOfCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback callback) {
        super.enableNotificationOfDescriptor(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback callback) {
        super.readDataFromCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback callback) {
        super.readDataFromDescriptor(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback callback, byte[] data) {
        super.writeDataToCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, data);
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback callback, byte[] data) {
        super.writeDataToDescriptor(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID, data);
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback callback) {
        //设置监听
        enableNotificationOfCharacteristic(callback);
        //开启通知权限
        enableNotificationOfDescriptor(callback);
    }

    /**
     * 字节 0 为标志位：bit0 = 0 时心率为字节 1 (uint8)，= 1 时为字节 1-2 (uint16，低位在前)。
     * 只解析通知(4)，其余以及缺少心率字节的帧返回 null。
     */
    @Override
    public String parse(int action, String data) {
        BleLog.e(TAG, " MIO 心率 数据解析 " + data);
        if (action != 4) {
            return null;
        }
        String[] s = data.split(" ");
        // Tokens are hex bytes. A non-hex first token throws NumberFormatException out of parse,
        // and so does an empty string, which splits into one empty token.
        int flags = Integer.parseInt(s[0], 16);
        // Needs two tokens for an 8-bit value and three for a 16-bit one, so flags 01 with only
        // two tokens returns null.
        if (s.length < 2 + (flags & 0x01)) {
            return null;
        }
        // The 16-bit form is low byte first, so s[2] goes in front of s[1]: "01 2C 01" gives
        // 0x012C = 300, while "00 48" gives 72.
        int heartRate = (flags & 0x01) == 0 ? Integer.parseInt(s[1], 16) : Integer.parseInt(s[2] + s[1], 16);
        JSONObject json = new JSONObject();
        try {
            json.put("deviceType", 8);
            json.put("HeartRate", heartRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
