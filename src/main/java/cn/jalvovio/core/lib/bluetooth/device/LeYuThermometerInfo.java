/*
 * Reads a Bluetooth thermometer by subscribing to one fixed service and characteristic and handing
 * the notified bytes to a LeYuClass decoder. onServicesDiscovered stores the IDeviceCallback,
 * makes sure a decoder exists and enables notifications. parse handles action 4, a characteristic
 * change, by turning the hex string into bytes and adding them to the decoder's buffer. The
 * decoder's listener turns live readings and logged readings alike into a deviceType 5 JSON
 * string, with the temperature as text, and passes it to the stored IDeviceCallback.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.norribex.leyulib.LeYuClass;
import com.norribex.leyulib.LeYuDataCallback;
import com.norribex.leyulib.LeYuDataLog;
import com.norribex.leyulib.LeYuRealData;

import org.json.JSONException;
import org.json.JSONObject;

public class LeYuThermometerInfo extends DeviceInfo {
    //初始化sdk App在连接上设备后初始化，App取得设备协议特征值，并绑定上有相应消息通道。
    //解析数据 App在取得数据通道并且订阅通道消息后，在消息中收到数据后，发给sdk解析。
    private String deviceName = "MN58";
    private String deviceMac = "";
    /*乐域这个通道读取数据为0xfff1*/
    private static final String MI_SERVICE_ID = "0000FFF0-0000-1000-8000-00805f9b34fb";
    private static final String MI_SERVICE_CHAR_ID = "0000FFF1-0000-1000-8000-00805f9b34fb";
    /**
     * The decoder listener reads this field when each reading is delivered, so replacing it
     * through any setter takes effect for later readings. While it is null, readings are logged
     * but go nowhere.
     */
    private IDeviceCallback mIDeviceCallback;
    private LeYuClass leyuclass;

    public LeYuThermometerInfo(Context context) {
        this(context, null);
    }

    public LeYuThermometerInfo(Context context, MMBluetooth bluetooth) {
        super(context, bluetooth);
        // Done before the name and MAC are set; onServicesDiscovered calls initLeyu again, so a
        // LeYuClass cleared by closeBluetoothGatt is made anew on the next connection.
        initLeyu();
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

    /**
     * Builds the decoder and registers its listener only when no decoder exists, so repeated calls
     * keep one decoder with one listener.
     */
    private void initLeyu() {
        BleLog.e(TAG, "initLeyu=======");
        if (leyuclass == null) {
            leyuclass = new LeYuClass();
            //数据接收：LeYuRealData ：实时数据 LeYuDataLog 历史数据
            leyuclass.setMultimeterDataCallback(new LeYuDataCallback() {
                @Override
                public void onData(Object data) {
                    BleLog.e(TAG, "test====== data:" + data);
                    if (data != null) {

                        JSONObject obj = new JSONObject();
                        // Matches the exact class only. A subclass of either data type, or any
                        // other object, produces no output.
                        if (data.getClass().equals(LeYuRealData.class)) {
                            LeYuRealData realData = (LeYuRealData) data;
                            BleLog.e(TAG, "test====== 实时温度:" + realData.Temp + "°C");
                            try {
                                obj.put("deviceType", 5);
                                // The temperature is stored in its string form, not as a JSON
                                // number.
                                obj.put("temperature", "" + realData.Temp);
                            } catch (JSONException e) {
                                // If put fails, the stack trace is printed and the callback still
                                // receives whatever fields were already added.
                                e.printStackTrace();
                            }

                            if (mIDeviceCallback != null) {
                                mIDeviceCallback.onParseCallback(0, obj.toString(), true);
                            }

                        } else if (data.getClass().equals(LeYuDataLog.class)) {
                            LeYuDataLog log = (LeYuDataLog) data;
                            BleLog.e(TAG, "DataLog温度:" + log.Temp + "°C");

                            try {
                                obj.put("deviceType", 5);
                                obj.put("temperature", "" + log.Temp);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (mIDeviceCallback != null) {
                                mIDeviceCallback.onParseCallback(0, obj.toString(), true);
                            }
                        }

                    }
                }
            });
        }
    }

    /**
     * Splits on single spaces and parses each token as hex, keeping the low eight bits: "0A FF 3"
     * gives 10, -1 and 3, and "100" gives 0. An empty string, a leading or doubled space, or a
     * non-hex token throws NumberFormatException, and parse does not catch it.
     */
    public byte[] StringToByteArray(String data) {
        String[] strings = data.split(" ");
        byte[] btr = new byte[strings.length];
        for (int i = 0; i < btr.length; i++) {
            btr[i] = (byte) Integer.parseInt(strings[i], 16);
        }
        return btr;
    }

    @Override
    public void closeBluetoothGatt() {
        super.closeBluetoothGatt();
        // parse drops incoming data until onServicesDiscovered recreates leyuclass.
        leyuclass = null;
    }

    /**
     * 监听Characteristic变化
     *
     * @param callback
     */
    public void enableNotificationOfCharacteristic(IDeviceCallback callback) {
        // Records the callback before the base class enables notifications on the fixed
        // characteristic.
        this.mIDeviceCallback = callback;
        super.enableNotificationOfCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    /**
     * 监听Descriptor变化
     *
     * @param callback
     */
    public void enableNotificationOfDescriptor(IDeviceCallback callback) {
    }

    /**
     * 监听gatt服务
     *
     * @param callback
     */
    public void onServicesDiscovered(IDeviceCallback callback) {
        this.mIDeviceCallback = callback;
        // The decoder must exist before notifications are turned on; otherwise the first notified
        // packets would reach parse while leyuclass is null and be lost.
        initLeyu();
        enableNotificationOfCharacteristic(callback);
    }

    /**
     * 解析数据
     *
     * @param action 0:ACTION_GATT_CONNECTED
     *               1:ACTION_GATT_DISCONNECTED,
     *               2:ACTION_GATT_SERVICES_DISCOVERED,
     *               3:ACTION_DATA_AVAILABLE,
     *               4:onCharacteristicChanged
     *               5:onCharacteristicRead
     *               6:onCharacteristicWrite
     *               7:onDescriptorWrite
     */
    public String parse(int action, String value) {
        // Returns "{}" for every action, because nothing is ever put into obj. Readings reach the
        // caller only through the decoder's listener. Actions other than 4 are ignored.
        JSONObject obj = new JSONObject();
        switch (action) {
            case 4:
                BleLog.e(TAG, " parse -leyu-----data " + value);
                // The conversion runs before the null check, so a malformed string throws even
                // when no decoder exists.
                byte[] data = StringToByteArray(value);
                if (leyuclass != null) {
                    //接收数据
                    leyuclass.AddMeterBuffer(data);
                }
                break;
        }
        return obj.toString();
    }

    /**
     * 读取Characteristic数据
     *
     * @param callback
     */
    public void readDataFromCharacteristic(IDeviceCallback callback) {
        this.mIDeviceCallback = callback;
        // Records the callback, then asks the base class to read the fixed characteristic.
        super.readDataFromCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID);
    }

    /**
     * 读取Descriptor数据
     *
     * @param callback
     */
    public void readDataFromDescriptor(IDeviceCallback callback) {
    }

    /**
     * 写入数据到Characteristic
     *
     * @param callback
     * @param data     数据
     */
    public void writeDataToCharacteristic(IDeviceCallback callback, byte[] data) {
        this.mIDeviceCallback = callback;
        // Records the callback, then writes the data to the fixed characteristic through the base
        // class.
        super.writeDataToCharacteristic(callback, MI_SERVICE_ID, MI_SERVICE_CHAR_ID, data);
    }

    /**
     * 写入数据到Descriptor
     *
     * @param callback
     * @param data     数据
     */
    public void writeDataToDescriptor(IDeviceCallback callback, byte[] data) {
    }

}
