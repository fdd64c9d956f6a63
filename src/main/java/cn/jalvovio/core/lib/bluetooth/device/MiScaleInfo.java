/*
 * Adapts a weighing scale to the DeviceInfo base class. Every GATT call is forwarded with one
 * fixed service, characteristic and descriptor UUID, and parse turns a notification, given as
 * space-separated hex bytes, into a JSON reading. onServicesDiscovered enables notification on the
 * characteristic first and then on its descriptor, after which action-4 data reaches parse. The
 * weight comes from two little-endian bytes in 0.005 steps; it is rounded, converted for status
 * 23, and combined with the height in personBean to give a BMI.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 小米体脂称
 */
public class MiScaleInfo extends DeviceInfo {

    private String deviceName = "MI_SCALE";
    private String deviceMac = "";

    /**
     * Standard 16-bit Bluetooth UUIDs written on the Bluetooth base UUID; 0x2902 is the Client
     * Characteristic Configuration descriptor, which switches notifications on.
     */
    private static final String MI_SERVICE_ID = "0000181d-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_ID = "00002a9d-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_DES_ID = "00002902-0000-1000-8000-00805f9b34fb";


    public MiScaleInfo(Context context) {
        this(context, null);
    }

    /**
     * Field initializers run after super returns, so setDeviceName receives MI_SCALE here and
     * setDeviceMac receives the default MAC.
     */
    public MiScaleInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback callback) {
        BleLog.e(TAG,"enableNotificationOfCharacteristic ------------- ");
        super.enableNotificationOfCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback callback) {
        super.readDataFromCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback callback) {
        super.enableNotificationOfDescriptor(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback callback) {
        super.readDataFromDescriptor(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID);
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback callback) {
        //设置监听
        enableNotificationOfCharacteristic(callback);
        //开启通知权限
        enableNotificationOfDescriptor(callback);
    }

    @Override
    public String parse(int action, String data) {
        BleLog.e(TAG," 小米体重秤 数据解析 "+data);
        JSONObject parseResult = new JSONObject();
        switch (action) {
            case 4:
                // data is a space-separated list of hex bytes. The first token is the status, and
                // at least three tokens are needed, or displayData throws
                // ArrayIndexOutOfBoundsException.
                String[] dataList = data.split(" ");
                String status = dataList[0];
                // displayData joins tokens 2 and 1 into one hex number and scales it by 0.005: for
                // "22 10 27" that is 0x2710 = 10000, giving "50.0".
                String weightValue = displayData(data);
                float value = Float.parseFloat(weightValue);
                BigDecimal bd = new BigDecimal(value);
                // Rounds to two decimals with HALF_UP. The BigDecimal is built from the float's
                // exact binary value, so the rounding acts on that value and not on the printed
                // text.
                bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                value = bd.floatValue();
                // Only statuses 22, 32 and 23 mark the reading stable ("1"). Any other status
                // keeps "0" and leaves the weight unchanged.
                String stable = "0";
                switch (status) {
                    case "22":
                        stable = "1";
                        break;
                    case "32":
                        stable = "1";
                        break;
                    case "23":
                        // 斤转换为公斤
                        value = new BigDecimal((float) (value * 0.45)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                        stable = "1";
                        break;
                }
                BleLog.e(TAG," 小米体重秤 数据解析 体重 " + value);
                try {
                    parseResult.put("bodyFat", 0);
                    parseResult.put("deviceType", 7);
                    parseResult.put("operationType", stable);
                    parseResult.put("weight", "" + value);
                    // Height is taken in centimetres and squared in metres: 50 kg at 170 gives 50
                    // / (1.7 × 1.7) ≈ 17.3. A height of 0 makes the double division give Infinity,
                    // or NaN when the weight is also 0, instead of throwing.
                    float bmiBack = (float) (value / (personBean.getHeight() / 100.0 * (personBean.getHeight() / 100.0)));
                    parseResult.put("bmi", "" + bmiBack);
                    parseResult.put("unit", "kg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

        }
        // Any action other than 4 returns "{}", the text of an empty JSONObject.
        return parseResult.toString();
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback callback, byte[] data) {
        super.writeDataToCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, data);
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback callback, byte[] data) {
        super.writeDataToDescriptor(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, MI_SERVICE_CHAR_DES_ID, data);
    }

    /**
     * Returns "0.0" for null input. The product is computed in float because of 0.005f and then
     * widened. "###.0" keeps one decimal and no leading zero, so 0x0064 = 100 gives 0.5, formatted
     * as ".5", which Float.parseFloat still accepts. A non-hex token makes Long.parseLong throw
     * NumberFormatException.
     */
    private String displayData(String hexValue) {
        String weightString = "0.0";
        if (hexValue != null) {
            String[] tempStrings = hexValue.split(" ");
            String str = tempStrings[2] + tempStrings[1];
            double weightSum = Long.parseLong(str, 16) * 0.005f;
            DecimalFormat decimalFormat = new DecimalFormat("###.0", new DecimalFormatSymbols(Locale.US));
            weightString = decimalFormat.format(weightSum);
        }
        return weightString;
    }
}
