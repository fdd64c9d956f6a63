/*
 * Drives a blood pressure monitor over GATT, passing the fixed service, characteristic and
 * descriptor UUIDs to DeviceInfo's operations. onServicesDiscovered resets the frame state, writes
 * start_cmd and enables notifications. parse reassembles notified hex text into 50-character
 * frames kept in list, then reads high, low and pulse values from fixed offsets. The first frame
 * whose three values all lie between 1 and 254 triggers stop_cmd and is returned as JSON.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;
import android.text.TextUtils;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class XiMengBPInfo extends DeviceInfo {

    /**
     * Defaults passed to the superclass by the constructor.
     */
    private String deviceName = "SPPLE";
    private String deviceMac = "68:9E:19:18:ED:96";

    // 对应需要启用的服务UUID
    private static final String MI_SERVICE_ID = "0000fff0-0000-1000-8000-00805f9b34fb";

    // 对应需要写入数据的特征UUID
    private static final String MI_SERVICE_WRITE_ID = "0000fff1-0000-1000-8000-00805f9b34fb";
    // 对应需要读取数据的特征UUID
    private static final String MI_SERVICE_NOTIFICATION_ID = "0000fff2-0000-1000-8000-00805f9b34fb";
    // 对应需要启用读取通知的特征描述ID
    private static final String MI_SERVICE_CHAR_DES_ID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Written to the write characteristic by onServicesDiscovered before notifications are
     * enabled.
     */
    public final static byte[] start_cmd = new byte[]{(byte) 0xfe, (byte) 0x81, 0x00, 0x00, 0x00, 0x01, 0x0f};

    /**
     * Written by parse once a frame yields a usable reading.
     */
    public final static byte[] stop_cmd = new byte[]{(byte) 0xfe, (byte) 0x82, 0x00, 0x00, 0x00, 0x02, 0x0f};

    public XiMengBPInfo(Context context) {
        this(context, null);
    }

    public XiMengBPInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    @Override
    public String parse(int type, final String data) {
        BleLog.d(TAG, " parse " + type + " " + data);
        JSONObject jsonObject = new JSONObject();
        // Only type 4 is handled; any other type returns the empty object "{}".
        switch (type) {
            // Collection starts when a non-empty fragment, with spaces removed, begins with FF,
            // and continues while append is true; because && binds tighter than ||, an ongoing
            // frame takes every later fragment.
            case 4:
                //心率 血压

                if (!TextUtils.isEmpty(data) && data.replaceAll(" ", "").startsWith("FF")
                        || append) {
                    String fragment = data.replaceAll(" ", "");
                    // A fragment identical to the one just before it is skipped, so a repeated
                    // notification is not appended twice.
                    if (!fragment.equals(lastFragment)) {
                        lastFragment = fragment;
                        frameBuffer.append(fragment);
                    }
                    append = true;

                    BleLog.i(TAG, "======frameBuffer===length" + frameBuffer.length() + "   ===" + frameBuffer);

                    // At 50 or more hex characters (25 bytes), the frame is queued, and the next
                    // frame must again begin with FF.
                    if (frameBuffer.length() >= 50) {
                        list.add(frameBuffer.toString());
                        frameBuffer.delete(0, frameBuffer.length());
                        append = false;
                    }
                }

                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {

                        String string = list.get(i);
                        // Reads bytes 10, 11 and 12 of the frame; for example, the hex pairs 78,
                        // 50 and 48 give 120, 80 and 72.
                        String s1 = string.substring(20, 22);
                        String s2 = string.substring(22, 24);
                        String s3 = string.substring(24, 26);

                        BleLog.i(TAG, "======s1===" + s1);
                        BleLog.i(TAG, "======s2===" + s2);
                        BleLog.i(TAG, "======s3===" + s3);


                        int ihigh = Integer.parseInt(s1, 16);
                        int ilow = Integer.parseInt(s2, 16);
                        int ipulse = Integer.parseInt(s3, 16);
                        // A frame with 0 or 255 in any value is skipped but stays in list, so it
                        // is checked again on every later call.
                        if (ihigh != 0 && ilow != 0 && ipulse != 0 && ihigh != 255 && ilow != 255 && ipulse != 255) {

                            writeDataToCharacteristic(mIDeviceCallback, stop_cmd);

                            // Clearing before the break drops any other queued frames as well.
                            list.clear();


                            try {
                                jsonObject.put("deviceType", 3);
                                jsonObject.put("gaoya", ihigh);
                                jsonObject.put("diya", ilow);
                                jsonObject.put("xinlv", ipulse);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            break;
                        }
                    }
                }

                break;
        }
        return jsonObject.toString();
    }

    private static int getInt(String str) {
        return Integer.parseInt(str, 16);
    }

    private static byte getbyte(String str) {
        return (byte) Integer.parseInt(str, 16);

    }

    @Override
    public void enableNotificationOfCharacteristic(final IDeviceCallback iDeviceCallback) {
        super.enableNotificationOfCharacteristic(iDeviceCallback, MI_SERVICE_ID, MI_SERVICE_NOTIFICATION_ID);
    }

    @Override
    public void enableNotificationOfDescriptor(final IDeviceCallback iDeviceCallback) {
        super.enableNotificationOfDescriptor(iDeviceCallback, MI_SERVICE_ID, MI_SERVICE_NOTIFICATION_ID, MI_SERVICE_CHAR_DES_ID);
    }


    @Override
    public void onServicesDiscovered(IDeviceCallback iDeviceCallback) {

        // Stored so that parse can send stop_cmd through the same callback.
        this.mIDeviceCallback = iDeviceCallback;
        // Frames queued from an earlier session, and a frame it left half received, are discarded
        // before the new one starts.
        list.clear();
        frameBuffer.setLength(0);
        append = false;
        lastFragment = "";

        // Writes the start command first, then enables notification on the characteristic and its
        // descriptor.
        writeDataToCharacteristic(iDeviceCallback, start_cmd);

        enableNotificationOfCharacteristic(iDeviceCallback);
        enableNotificationOfDescriptor(iDeviceCallback);

    }

    /**
     * Reads are not used; data arrives only through notifications.
     */
    @Override
    public void readDataFromCharacteristic(IDeviceCallback iDeviceCallback) {
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback iDeviceCallback) {
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback iDeviceCallback, byte[] data) {
        super.writeDataToCharacteristic(iDeviceCallback, MI_SERVICE_ID, MI_SERVICE_WRITE_ID, data);
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback iDeviceCallback, byte[] data) {
        super.writeDataToDescriptor(iDeviceCallback, MI_SERVICE_ID, MI_SERVICE_NOTIFICATION_ID, MI_SERVICE_CHAR_DES_ID, data);
    }

    /**
     * True while a frame has begun but has not yet reached 50 characters.
     */
    private boolean append = false;
    /**
     * Completed frames waiting to be decoded by parse.
     */
    private ArrayList<String> list = new ArrayList<>();
    /**
     * The last appended fragment, used to skip consecutive duplicates.
     */
    private String lastFragment = "";
    private StringBuilder frameBuffer = new StringBuilder();

}
