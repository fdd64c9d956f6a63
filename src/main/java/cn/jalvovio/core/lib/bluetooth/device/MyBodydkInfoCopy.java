/*
 * Drives a body scale through the BleService that the constructor binds. scanBluetooth and
 * connectDevice first register three broadcast receivers. scanBluetooth then runs a 15-second
 * scan, and connectDevice requests a connection to deviceMac after 100 ms. The first receiver
 * gathers devices whose name matches deviceName into mScanDeviceLists and reports them. The second
 * forwards connect and service-discovery events to the MMBleGattCallback, and 500 ms after
 * discovery it subscribes to the result characteristic and keeps the user-settings characteristic.
 * Characteristic values reach parseOldScaleData, which either answers a weight frame by writing
 * personBean's sex, age and height to the scale, or turns a full frame into JSON for the
 * IDeviceCallback and closes the link.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.landatia.sdk.ble.BleGattCharacteristic;
import com.landatia.sdk.ble.BleGattService;
import com.landatia.sdk.ble.BleService;
import com.landatia.sdk.ble.IBle;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 旧秤设备，通过 BleService 扫描、连接并解析测量数据
 */
public class MyBodydkInfoCopy extends DeviceInfo {

    /**
     * True while the three receivers are registered: inieBleReceiver skips registration when it is
     * set, and disconnectBle clears it.
     */
    private boolean register = false;
    private Context mContext;
    /**
     * Bound to the Looper of the constructing thread; it runs the delayed connect, scan-stop and
     * service-read tasks.
     */
    private Handler mHandler = new Handler();
    /**
     * Assigned only in onServiceConnected, so it stays null until the service bind completes.
     */
    private IBle mBle;
    private String deviceName = "VScale";
    /**
     * Starts null; receivers 2 and 3 drop every broadcast until setDeviceMac supplies an address
     * equal to the broadcast's ADDRESS extra.
     */
    private String deviceMac;
    /**
     * Set true on a name match or a GATT connect, and false on a GATT disconnect.
     */
    private boolean found = false;
    private IScanCallback mIScanCallback;
    private MMBleGattCallback callback;
    private BleService mService;
    /**
     * Milliseconds after which a scan is stopped and the device list is reported again.
     */
    private static final long SCAN_PERIOD = 15000L;

    public static String BLE_SCALE_SERVICE_UUID = "f433bd80-75b8-11e2-97d9-0002a5d5c51b";

    public static String BLE_SCALE_TEST_RESULT_CHARACTERISTIC_UUID = "1a2ea400-75b9-11e2-be05-0002a5d5c51b";

    public static String BLE_SCALE_SET_USER_CHARACTERISTIC_UUID = "29f11080-75b9-11e2-8bf6-0002a5d5c51b";


    /**
     * Stored by displayGattServices when the set-user characteristic is found;
     * writeValueToOldScale does nothing while it is null.
     */
    private BleGattCharacteristic mOldScaleConfigCharacteristic;


    /**
     * Keyed by "name:address", so a rediscovered device replaces its own entry; it is never
     * cleared here, so entries from earlier scans stay.
     */
    protected final HashMap<String, HashMap<String, Object>> mScanDeviceLists = new HashMap<String, HashMap<String, Object>>();

    /**
     * Set by each IDeviceCallback override below; receives the JSON built by paraseData.
     */
    protected IDeviceCallback mIDeviceCallback;

    public MyBodydkInfoCopy(Context context) {
        this(context, null);
    }

    public MyBodydkInfoCopy(Context context, MMBluetooth bluetooth) {
        super(context, bluetooth);
        this.mContext = context;
        // Field initializers have run by this point, so the base class receives "VScale" and a
        // null MAC.
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
        // Binding starts here, but mBle is only set later when onServiceConnected fires.
        bindService();
    }

    /**
     * Masks each byte so values run 0..255 instead of -128..127, e.g. (byte) 0xC8 becomes 200;
     * null input gives null.
     */
    private int[] byteArrayToIntArray(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else {
            int[] data = new int[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                data[i] = bytes[i] & 0xff;
            }
            return data;
        }
    }

    /**
     * Builds two lowercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0aff"; null or empty
     * input gives null.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Values under 16 produce one digit ("a" for 0x0A), so a leading zero keeps every byte
            // two characters wide.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * All three receivers use the same BleService filter, so each sees every BleService broadcast
     * and picks actions itself; the register flag stops repeated scan or connect calls from
     * registering them twice.
     */
    private void inieBleReceiver() {
        if (!register) {
            mBleReceiver1 = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if ("com.landatia.sdk.ble.not_supported".equals(action)) {

                    } else if ("com.landatia.sdk.ble.device_found".equals(action)) {
                        Bundle b = intent.getExtras();
                        BluetoothDevice device = b
                                .getParcelable("DEVICE");

                        BleLog.i(TAG, "发现设备" + device.getName());
                        // The name match ignores case; a device with a null name never matches.
                        if (deviceName.equalsIgnoreCase(device.getName())) {
                            found = true;
                            if (device.getAddress() != null) {
                                Log.d("pb", "device.getAddress() : " + device.getAddress());
                                Log.d("pb", "device.getName() : " + device.getName());
                                HashMap<String, Object> deviceLists = new HashMap<String, Object>();
                                deviceLists.put("device", device);
                                deviceLists.put("name", device.getName());
                                deviceLists.put("mac", device.getAddress());
                                // Each match adds the BluetoothDevice itself, its name and its MAC
                                // under the key name:address.
                                mScanDeviceLists.put(device.getName() + ":" + device.getAddress(), deviceLists);
                                if (mIScanCallback != null) {
                                    // The callback gets the whole accumulated map on each match,
                                    // not just the new device.
                                    mIScanCallback.onScanResult(mScanDeviceLists);
                                }
                            }
                        }

                    } else if ("com.landatia.sdk.ble.no_bt_adapter"
                            .equals(action)) {

                    }
                }
            };

            mBleReceiver2 = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    Bundle b = intent.getExtras();
                    // Broadcasts for other addresses are ignored, and so is everything while
                    // deviceMac is still null.
                    if (deviceMac == null
                            || !deviceMac.equals(b.getString("ADDRESS"))) {
                        return;
                    }
                    final String action = intent.getAction();
                    if ("com.landatia.sdk.ble.service_discovered"
                            .equals(action)) {

                        BleLog.d(TAG, "发现服务");
                        // The callback receives null instead of a gatt object, together with the
                        // fixed status values 3 here and 2 on connect.
                        callback.onServicesDiscovered(null, 3);
                        // Services are read 500 ms after discovery, and only if mBle is still set
                        // at that time.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mBle != null) {
                                    displayGattServices(mBle.getServices(deviceMac));
                                }
                            }
                        }, 500);

                    } else if ("com.landatia.sdk.ble.gatt_connected".equals(action)) {
                        BleLog.d(TAG, "连接成功");
                        found = true;
                        callback.onConnectSuccess(null, 2);
                    } else if ("com.landatia.sdk.ble.gatt_disconnected".equals(action)) {
                        // A disconnect only clears found; the receivers stay registered until
                        // closeBluetoothGatt runs.
                        found = false;
                    }
                }
            };
            mBleReceiver3 = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle b = intent.getExtras();
                    if (deviceMac == null
                            || !deviceMac.equals(b.getString("ADDRESS"))) {
                        return;
                    }
                    final String action = intent.getAction();

                    if ("com.landatia.sdk.ble.characteristic_read".equals(action)
                            || "com.landatia.sdk.ble.characteristic_changed".equals(action)) {
                        // Both read responses and change notifications for this address are handed
                        // to parseOldScaleData.
                        byte[] data = b.getByteArray("VALUE");
                        parseOldScaleData(data);
                    } else if ("com.landatia.sdk.ble.characteristic_notification".equals(action)) {

                    } else if ("com.landatia.sdk.ble.characteristic_indication".equals(action)) {

                    } else if ("com.landatia.sdk.ble.characteristic_write"
                            .equals(action)) {

                    }
                }
            };

            mContext.registerReceiver(mBleReceiver1, BleService
                    .getIntentFilter());
            mContext.registerReceiver(mBleReceiver2, BleService
                    .getIntentFilter());
            mContext.registerReceiver(mBleReceiver3, BleService
                    .getIntentFilter());
            register = true;
            BleLog.d(TAG, "====registerReceiver=====");
        }
    }


    private BroadcastReceiver mBleReceiver1;
    private BroadcastReceiver mBleReceiver2;
    private BroadcastReceiver mBleReceiver3;

    /**
     * Every receiver registered by inieBleReceiver is unregistered here before the GATT link to
     * deviceMac is dropped. A second close finds them already unregistered and leaves them.
     */
    private void disconnectBle() {
        if (register && mBleReceiver1 != null) {
            mContext.unregisterReceiver(mBleReceiver1);
        }
        if (register && mBleReceiver2 != null) {
            mContext.unregisterReceiver(mBleReceiver2);
        }
        if (register && mBleReceiver3 != null) {
            mContext.unregisterReceiver(mBleReceiver3);
        }

        BleLog.d(TAG, "disconnectBle=====" + mBle + "  deviceMac===" + deviceMac);
        // The GATT link is dropped only when both the IBle instance and a MAC are available.
        if (mBle != null && deviceMac != null) {
            mBle.disconnect(deviceMac);
        }
        // Cleared so that the next inieBleReceiver call builds and registers fresh receivers.
        register = false;
    }

    /**
     * Walks the services for the scale service UUID. If the result characteristic has the notify
     * property, a notification request is followed by an immediate read; if it lacks notify, it is
     * neither subscribed nor read. The set-user characteristic is kept for later writes.
     */
    private void displayGattServices(List<BleGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid = null;
        for (BleGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();
            Log.d("pb", "uuid : " + uuid);
            if (BLE_SCALE_SERVICE_UUID.equalsIgnoreCase(uuid)) {
                List<BleGattCharacteristic> characteristics = gattService
                        .getCharacteristics();
                for (BleGattCharacteristic gattCharacteristic : characteristics) {
                    Log.d("pb",
                            " Characteristic uuid : "
                                    + gattCharacteristic.getUuid().toString());
                    if (BLE_SCALE_TEST_RESULT_CHARACTERISTIC_UUID
                            .equalsIgnoreCase(gattCharacteristic.getUuid()
                                    .toString())) {
                        int characProp = gattCharacteristic.getProperties();
                        int charaProp = 0x10; // notify
                        if ((charaProp & characProp) > 0) {
                            mBle.requestCharacteristicNotification(deviceMac,
                                    gattCharacteristic);
                            mBle.requestReadCharacteristic(deviceMac,
                                    gattCharacteristic);
                        }
                    }else if(BLE_SCALE_SET_USER_CHARACTERISTIC_UUID.equalsIgnoreCase(gattCharacteristic.getUuid().toString())){

                            mOldScaleConfigCharacteristic = gattCharacteristic;

                    }
                }
            }
        }
    }

    /**
     * 写进秤里数据
     */
    private void writeValueToOldScale() {
        // Sex, age and height come from the base class's personBean and are packed by
        // packageDownData before the write request.
        if (null != mOldScaleConfigCharacteristic) {
            int sex = personBean.getSex();
            int age = personBean.getAge();
            int height = personBean.getHeight();
            byte[] mOldScaleSettingValues = packageDownData(sex, age, height);
            mOldScaleConfigCharacteristic.setValue(mOldScaleSettingValues);
            Log.d("lm_","已经连接到手机，写数据方法"+ System.currentTimeMillis() + "ms");
            mBle.requestWriteCharacteristic(deviceMac, mOldScaleConfigCharacteristic, "old");
        }
    }

    /**
     * 封装写进秤里的数据
     *
     * @param sex    性别，1 为男性
     * @param age    年龄
     * @param height 身高
     */
    private static byte[] packageDownData(int sex, int age, int height) {
        // Produces five bytes: 0x10, 0x00, a sex byte (0 for sex 1, 1 for any other value), age
        // and height. Age and height each keep only their low 8 bits, e.g. sex 1, age 30, height
        // 175 gives 10 00 00 1E AF, and a height of 300 would be sent as 44.
        byte[] values = new byte[5];
        values[0] = 0x10;
        values[1] = 0x00;

        if (sex == 1)
            values[2] = 0x00;// 设置男性
        else
            values[2] = 0x01;// 设置女性
        values[3] = (byte) age;// 设置年龄
        values[4] = Integer.valueOf(height).byteValue();// 设置身高

        return values;
    }

    /**
     * @param src 要转换的数据，首字节低 4 位为小数位数
     */
    private float parseWeight(byte[] src) {
        // Frames under 5 bytes give 0. Bytes 1..4 form a big-endian unsigned integer divided by
        // 10^(low nibble of byte 0), e.g. 11 00 00 02 D5 gives 725 / 10 = 72.5.
        if (src == null || src.length < 5) {
            return 0;
        }
        int[] data = byteArrayToIntArray(src);
        double factor = Math.pow(10.0, data[0] & 0x0f);
        int weight = data[1] * 256 * 256 * 256 + data[2] * 256 * 256 + data[3] * 256;
        return (float) ((float) (data[4] + weight) / factor);
    }

    /**
     * 解析老秤数据
     */
    public void parseOldScaleData(byte[] srcData) {
        if (srcData == null) {
            return;
        }
        // The frame type comes from the high nibble of byte 0.
        int flag = srcData[0] & 0xf0;
        Log.d("pb", "接收老秤数据 srcDatab " + bytesToHexString(srcData));
        // A high nibble of 1 marks a weight frame, which parseWeight decodes.
        if (0x10 == flag) {
            float weight = parseWeight(srcData);
            String weightData = String.valueOf(weight);
        } else if (srcData.length > 4 && srcData[2] == 0 && srcData[3] == 0) {
            int len = srcData.length;
            float weight = 0;
            if(len > 5){
                weight = (float) (((srcData[4] & 0xFF) * 256 + ((int) srcData[5] & 0xFF)) / 10.0);
            }

            if (weight != 0) {
                // Rounds to one decimal place.
                float wt = Math.round(weight * 10) / 10.0f;
                String weightData = String.valueOf(wt);
                Log.d(TAG,"向老秤写数据" + weightData);
                // A non-zero weight is answered by writing the user's sex, age and height to the
                // scale.
                writeValueToOldScale();
            }
        } else {
            Log.d(TAG, "详细信息" + srcData);
            // Every other frame is treated as a full measurement.
            paraseData(srcData);
        }
    }

    /**
     * Reads indices 4..16, so a frame shorter than 17 bytes is dropped.
     */
    private void paraseData(byte[] rawData) {
        if (rawData == null || rawData.length < 17) {
            return;
        }

        JSONObject result = new JSONObject();
        // Same unsigned conversion as byteArrayToIntArray, so multi-byte values combine without
        // sign errors.
        int[] data = new int[rawData.length];
        for (int i = 0; i < rawData.length; i++) {
            data[i] = rawData[i] & 0xFF;
        }

        // Bytes 4..5 are a big-endian weight in tenths, e.g. 02 D5 gives 72.5.
        float weight = (float) ((data[4] * 256 + data[5]) / 10.0);
        Log.d(TAG, "weight==========" + weight);


        String bFat = "";
        String moisture = "";
        String bone = "";
        String muscle = "";
        String visceralFat = "";
        String metabolism = "";
        String bmi = "";
        // A value of 255 in byte 6 or byte 7 marks the body-composition fields as absent, and they
        // stay empty strings.
        if (data[6] != 255 && data[7] != 255) {
            // Pairs of bytes are big-endian values in tenths, e.g. 00 C8 gives 20.0; byte 14 is
            // used as is, and bytes 15..16 form a whole number.
            bFat = String.valueOf((data[6] * 256 + data[7]) / 10.0);
            moisture = String.valueOf((data[8] * 256 + data[9]) / 10.0);
            bone = String.valueOf((data[10] * 256 + data[11]) / 10.0);
            muscle = String.valueOf((data[12] * 256 + data[13]) / 10.0);
            visceralFat = String.valueOf(data[14]);
            metabolism = String.valueOf(data[15] * 256 + data[16]);
        } else {
            bFat = "";
            moisture = "";
            bone = "";
            muscle = "";
            metabolism = "";
        }


        // BMI is weight * 10000 / height², rounded half-up to one decimal, e.g. 72.5 kg and 175 cm
        // give 725000 / 30625 = 23.67, so 23.7; a height of 0 or less leaves it empty.
        int height = personBean.getHeight();
        if (height > 0) {
            BigDecimal b = new BigDecimal(weight * 10000.0 / (height * height));
            bmi = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "";
        } else {
            bmi = "";
        }

        try {
            // deviceType, operationType and bodyFat are fixed values; the rest come from the frame
            // and personBean.
            result.put("deviceType", 7);
            result.put("operationType", "2");
            result.put("bodyFat", 1);
            result.put("weight", weight);
            result.put("bone", bone);
            result.put("inFat", bFat);
            result.put("water", moisture);
            result.put("muscle", muscle);
            result.put("bmr", metabolism);
            result.put("bmi", bmi);
            result.put("unit", "kg");
            BleLog.e(TAG, "parseResult " + result.toString());
            BleLog.e(TAG, "mIDeviceCallback " + mIDeviceCallback);
            if (mIDeviceCallback != null) {
                mIDeviceCallback.onParseCallback(0, result.toString(), true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only by frames of at least 17 bytes, so each full measurement ends the session,
        // while shorter frames leave the link open.
        closeBluetoothGatt();
    }

    @Override
    public void closeBluetoothGatt() {
        // The base class closes first, then the receivers are unregistered and the link to
        // deviceMac is dropped.
        super.closeBluetoothGatt();
        disconnectBle();
    }

    private void scanLeDevice(final boolean enable) {
        // Before the service bind completes, the current list is reported at once and no scan
        // starts.
        if (mBle == null) {
            if (mIScanCallback != null) {
                mIScanCallback.onScanResult(mScanDeviceLists);
            }

            return;
        }

        if (enable) {
            // The stop task is posted before the scan starts; when it runs, it stops the scan and
            // reports the accumulated list.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (mBle != null) {
                        mBle.stopScan();
                        if (mIScanCallback != null) {
                            mIScanCallback.onScanResult(mScanDeviceLists);
                        }
                    }
                }
            }, SCAN_PERIOD);

            if (mBle != null) {
                BleLog.i(TAG, "开始搜索设备" + System.currentTimeMillis() + "ms");
                mBle.startScan();
            }
        } else {
            if (mBle != null) {
                mBle.stopScan();
            }
        }
    }

    @Override
    public void scanBluetooth(IScanCallback scanCallBack, long timeOut) {
        this.mIScanCallback = scanCallBack;
        inieBleReceiver();
        scanLeDevice(true);
    }

    @Override
    public void connectDevice(MMBleGattCallback callBack, IScanCallback scanCallBack) {
        this.callback = callBack;
        this.mIScanCallback = scanCallBack;
        inieBleReceiver();
        // The connection is requested after 100 ms, and only when mBle and deviceMac are set;
        // otherwise nothing happens and no callback is made.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBle != null && deviceMac != null) {
                    mBle.requestConnect(deviceMac);
                }
            }
        }, 100);

    }

    /**
     * This override and the others up to writeDataToCharacteristic only store the callback, so the
     * last one stored receives onParseCallback from paraseData.
     */
    @Override
    public void onServicesDiscovered(IDeviceCallback callBack) {
        this.mIDeviceCallback = callBack;

    }

    @Override
    public String parse(int uuid_type, String params) {
        return null;
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback callBack) {
        this.mIDeviceCallback = callBack;

    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback callBack) {
        this.mIDeviceCallback = callBack;

    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback callBack) {
        this.mIDeviceCallback = callBack;

    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback callBack) {
        this.mIDeviceCallback = callBack;

    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback callBack, byte[] data) {
        this.mIDeviceCallback = callBack;

    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback callBack, byte[] data) {
        this.mIDeviceCallback = callBack;

    }

    @Override
    public void setDeviceMac(String deviceMac) {
        super.setDeviceMac(deviceMac);
        // This local copy is what the receivers compare against each broadcast's ADDRESS extra.
        this.deviceMac = deviceMac;
    }

    @Override
    public void setDeviceName(String deviceName) {
        super.setDeviceName(deviceName);
        this.deviceName = deviceName;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // mBle is taken from the bound service here; it is the only place it is assigned.
            mService = ((BleService.LocalBinder) service).getService();
            mBle = mService.getBle();
            BleLog.e(TAG, "===mBle===" + mBle);
            if (mBle != null) {
                if (!mBle.adapterEnabled()) {
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // A lost service connection runs the same teardown as an explicit close.
            closeBluetoothGatt();
        }
    };

    public void bindService() {
        Intent gattServiceIntent = new Intent(mContext, BleService.class);
        // BIND_AUTO_CREATE makes the system create BleService when it is not already running.
        mContext.bindService(gattServiceIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }
}
