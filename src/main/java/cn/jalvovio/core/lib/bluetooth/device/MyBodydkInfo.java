/*
 * Drives a body-fat scale through a bound BleService and its IBle instead of the base class GATT
 * calls: each IDeviceCallback override only stores the callback, and parse returns null. Three
 * broadcast receivers share one filter; the first collects scanned devices named like deviceName,
 * the other two act only on broadcasts for deviceMac. connectDevice requests a connection 2 s
 * later, services are examined 500 ms after discovery, and characteristic values go to
 * parseOldScaleData. A weight frame makes it write the user profile; a final frame is reported as
 * JSON and closeBluetoothGatt releases everything.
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
import com.landatia.sdk.ble.EvaluationResultBean;
import com.landatia.sdk.ble.IBle;
import com.landatia.sdk.ble.ScalesUtils;
import com.landatia.sdk.ble.User;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 体脂称
 */
public class MyBodydkInfo extends DeviceInfo {

    private String deviceName = "VScale";
    private String deviceMac;
    /**
     * Connection callback stored by connectDevice; receiver 2 reports connection and service
     * discovery through it.
     */
    private MMBleGattCallback callback;

    private Handler mHandler;
    private IScanCallback mIScanCallback;
    /**
     * Stored by every IDeviceCallback override; parseOldScaleData sends the final JSON to it when
     * it is set.
     */
    protected IDeviceCallback mIDeviceCallback;
    private Context mContext;

    /**
     * Scan results keyed by "name:mac". A repeat sighting replaces its entry, and this class only
     * adds entries, so devices found earlier stay in later reports.
     */
    protected final HashMap<String, HashMap<String, Object>> mScanDeviceLists = new HashMap<>();
    /**
     * Milliseconds a scan runs before stopScan and the closing report.
     */
    private static final long SCAN_PERIOD = 15000;

    /**
     * Set in onServiceConnected and cleared by closeBluetoothGatt. While it is null, scans report
     * at once and delayed connects do nothing.
     */
    private IBle mBle;
    private boolean found = false;
    // scale
    public static String BLE_SCALE_SERVICE_UUID = "f433bd80-75b8-11e2-97d9-0002a5d5c51b";
    public static String BLE_SCALE_TEST_RESULT_CHARACTERISTIC_UUID = "1a2ea400-75b9-11e2-be05-0002a5d5c51b";
    public static String BLE_SCALE_SET_USER_CHARACTERISTIC_UUID = "29f11080-75b9-11e2-8bf6-0002a5d5c51b";

    /**
     * Profile passed to ScalesUtils.decodeUpdata for results and to packageDownData for writes to
     * the scale.
     */
    private User mUser;
    private EvaluationResultBean data;

    /**
     * Set-user characteristic found by displayGattServices; until it is found,
     * writeValueToOldScale does nothing.
     */
    private BleGattCharacteristic mOldScaleConfigCharacteristic;

    private BleService mService;

    /**
     * Whether the receivers are registered and the service bound. closeBluetoothGatt releases both,
     * and the next scan or connect sets them up again.
     */
    private boolean register = false;

    public MyBodydkInfo(Context context) {
        this(context, null);
    }

    /**
     * Order matters. mUser must exist before initUser, and mHandler before any receiver or call
     * can post to it. Receivers are registered and the service bound here, so each instance holds
     * its own registrations until it is closed.
     */
    public MyBodydkInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);

        this.mContext = context;

        mUser = new User();
        mHandler = new Handler();

        setDeviceName(deviceName);
        setDeviceMac(deviceMac);

        initUser();

        inieBleReceiver();
        bindService();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {

            // bindService is asynchronous, so mBle stays null until this runs. Code that needs it
            // earlier either waits (connectDevice) or reports the current list (scanLeDevice).
            mService = ((BleService.LocalBinder) service).getService();
            mBle = mService.getBle();
            if (mBle != null && !mBle.adapterEnabled()) {
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the service runs the full close, which also unregisters the receivers and
            // unbinds, so the next scan or connect binds again.
            closeBluetoothGatt();
        }
    };

    /**
     * 绑定 BLE 服务
     */
    public void bindService() {
        // BIND_AUTO_CREATE creates BleService if needed; the binding lasts until
        // closeBluetoothGatt unbinds it.
        Intent gattServiceIntent = new Intent(mContext, BleService.class);
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback callback) {
        // No GATT work is done here because the SDK receivers handle the device; only the callback
        // is kept for parseOldScaleData.
        this.mIDeviceCallback = callback;
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback callback) {
        this.mIDeviceCallback = callback;
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback callback) {
        this.mIDeviceCallback = callback;
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback callback) {
        this.mIDeviceCallback = callback;
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback callback) {
        this.mIDeviceCallback = callback;
    }

    @Override
    public String parse(int action, String data) {
        // Results reach the caller through mIDeviceCallback instead, so this returns null for
        // every action.
        return null;
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback callback, byte[] data) {
        this.mIDeviceCallback = callback;
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback callback, byte[] data) {
        this.mIDeviceCallback = callback;
    }

    @Override
    public void scanBluetooth(IScanCallback scanCallback, long timeOut) {
        this.mIScanCallback = scanCallback;
        // Re-creates the receivers and the binding if a close released them. mBle stays null until
        // the service connects again, so the scan below then reports the current list at once.
        if (!register) {
            inieBleReceiver();
            bindService();
        }
        scanLeDevice(true);
    }

    private void scanLeDevice(final boolean enable) {
        // Without an IBle the scan cannot start, so the callback gets the current map straight
        // away.
        if (mBle == null) {
            if (mIScanCallback != null) {
                mIScanCallback.onScanResult(mScanDeviceLists);
            }
        } else if (enable) {
            // Each enabling call posts its own stop-and-report after SCAN_PERIOD. The runnable
            // skips both if the service has been released in the meantime.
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
    public void setDeviceMac(String deviceMac) {
        super.setDeviceMac(deviceMac);
        this.deviceMac = deviceMac;
    }

    @Override
    public void setDeviceName(String deviceName) {
        super.setDeviceName(deviceName);
        this.deviceName = deviceName;
    }

    private void disconnectBle() {
        if (mBle != null && deviceMac != null) {
            mBle.disconnect(deviceMac);
        }
    }

    private BroadcastReceiver mBleReceiver1, mBleReceiver2, mBleReceiver3;

    /**
     * Each call creates three new receivers, registers them and replaces the references held
     * before. The constructor and the register checks in scanBluetooth and connectDevice keep a
     * single set registered at a time.
     */
    private void inieBleReceiver() {
        mBleReceiver1 = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if ("com.landatia.sdk.ble.not_supported".equals(action)) {
                } else if ("com.landatia.sdk.ble.device_found".equals(action)) {
                    Bundle bundle = intent.getExtras();
                    // The SDK puts the found device in the DEVICE extra.
                    BluetoothDevice device = bundle.getParcelable("DEVICE");
                    BleLog.i(TAG, "发现设备" + device.getName());
                    // equalsIgnoreCase returns false for a null name, so unnamed devices are
                    // skipped.
                    if (deviceName.equalsIgnoreCase(device.getName())) {
                        found = true;
                        if (device.getAddress() != null) {
                            Log.d("pb", "device.getAddress() : " + device.getAddress());
                            Log.d("pb", "device.getName() : " + device.getName());
                            HashMap<String, Object> deviceMap = new HashMap<>();
                            deviceMap.put("device", device);
                            deviceMap.put("name", device.getName());
                            deviceMap.put("mac", device.getAddress());
                            // Each match is reported at once, and again when the scan period ends.
                            mScanDeviceLists.put(device.getName() + ":" + device.getAddress(), deviceMap);
                            if (mIScanCallback != null) {
                                mIScanCallback.onScanResult(mScanDeviceLists);
                            }
                        }
                    }
                } else if ("com.landatia.sdk.ble.no_bt_adapter".equals(action)) {
                }
            }
        };

        mBleReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                // Broadcasts for other addresses, and all broadcasts while no MAC is set, are
                // dropped.
                if (deviceMac == null || !deviceMac.equals(bundle.getString("ADDRESS"))) {
                    return;
                }

                final String action = intent.getAction();
                if ("com.landatia.sdk.ble.gatt_connected".equals(action)) {
                    BleLog.d(TAG, "连接成功");
                    found = true;
                    // Reports through the callback stored by connectDevice.
                    callback.onConnectSuccess(null, 2);
                } else if ("com.landatia.sdk.ble.gatt_disconnected".equals(action)) {
                    found = false;
                } else if ("com.landatia.sdk.ble.service_discovered".equals(action)) {
                    BleLog.d(TAG, "发现服务");
                    callback.onServicesDiscovered(null, 3);
                    // Services are read 500 ms after the broadcast, and only if the service is
                    // still bound by then.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mBle != null) {
                                displayGattServices(mBle.getServices(deviceMac));
                            }
                        }
                    }, 500);
                }
            }
        };

        mBleReceiver3 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (deviceMac == null || !deviceMac.equals(bundle.getString("ADDRESS"))) {
                    return;
                }

                final String action = intent.getAction();
                if ("com.landatia.sdk.ble.characteristic_read".equals(action) || "com.landatia.sdk.ble.characteristic_changed".equals(action)) {
                    // A read reply and a change notification both carry the bytes in the VALUE
                    // extra and take the same parsing path.
                    byte[] value = bundle.getByteArray("VALUE");
                    parseOldScaleData(value);
                } else if ("com.landatia.sdk.ble.characteristic_notification".equals(action)) {

                } else if ("com.landatia.sdk.ble.characteristic_indication".equals(action)) {

                } else if ("com.landatia.sdk.ble.characteristic_write".equals(action)) {

                }
            }
        };

        // All three receivers use the same filter, so each sees every SDK broadcast and acts on
        // its own actions.
        mContext.registerReceiver(mBleReceiver1, BleService.getIntentFilter());
        mContext.registerReceiver(mBleReceiver2, BleService.getIntentFilter());
        mContext.registerReceiver(mBleReceiver3, BleService.getIntentFilter());
        register = true;
    }

    private void displayGattServices(List<BleGattService> services) {
        // Without a service list nothing is subscribed and no set-user characteristic is stored,
        // so profile writes stay disabled.
        if (services == null) {
            return;
        }
        String uuid = null;
        for (BleGattService gattService : services) {
            uuid = gattService.getUuid().toString();
            Log.d("pb", "uuid : " + uuid);
            if (BLE_SCALE_SERVICE_UUID.equalsIgnoreCase(uuid)) {
                List<BleGattCharacteristic> characteristicList = gattService.getCharacteristics();
                for (BleGattCharacteristic charcteristic : characteristicList) {
                    Log.d("pb", " Characteristic uuid : " + charcteristic.getUuid().toString());
                    if (BLE_SCALE_TEST_RESULT_CHARACTERISTIC_UUID.equalsIgnoreCase(charcteristic.getUuid().toString())) {
                        // 0x10: notify 属性
                        if ((charcteristic.getProperties() & 0x10) > 0) {
                            // Requests one read as well as notifications; the reply goes through
                            // parseOldScaleData like a notification.
                            mBle.requestCharacteristicNotification(deviceMac, charcteristic);
                            mBle.requestReadCharacteristic(deviceMac, charcteristic);
                        }
                    } else if (BLE_SCALE_SET_USER_CHARACTERISTIC_UUID.equalsIgnoreCase(charcteristic.getUuid().toString())) {
                        // Kept for writeValueToOldScale, which writes the user profile here.
                        mOldScaleConfigCharacteristic = charcteristic;
                    }
                }
            }
        }
    }

    public void parseOldScaleData(byte[] scaleData) {
        if (scaleData == null) return;
        // The high nibble of the first byte selects the frame type, e.g. 0x1A & 0xF0 = 0x10.
        int p = (scaleData[0] & 0xf0);

        Log.d("pb", "接收老秤数据 srcData" + ScalesUtils.bytesToHexString(scaleData));

        if (p == 0x10) {
            ScalesUtils.parseWeight(scaleData);
        } else if (scaleData.length > 4 && scaleData[2] == 0 && scaleData[3] == 0) {
            if (scaleData.length > 5) {
                float w = (float) (((scaleData[4] & 0xff) * 256 + (scaleData[5] & 0xff)) / 10.0);
                // A non-zero weight triggers the profile write to the set-user characteristic; a
                // zero weight sends nothing.
                if (w != 0) {
                    writeValueToOldScale(mUser);
                }
            }
        } else {
            if (scaleData != null) {
                // Any other frame is decoded as a final result using mUser's profile; a null
                // return means decoding failed.
                data = ScalesUtils.decodeUpdata(scaleData, mUser);
                if (data != null) {
                    JSONObject parseResult = new JSONObject();
                    try {
                        parseResult.put("deviceType", 7);
                        // operationType "2" and bodyFat 1 set this result apart from MiScaleInfo's
                        // JSON, which uses "0" or "1" and bodyFat 0.
                        parseResult.put("operationType", "2");
                        parseResult.put("bodyFat", 1);
                        parseResult.put("weight", data.getWeight());
                        parseResult.put("bone", data.getBoneWeight());
                        parseResult.put("inFat", data.getFatWeight());
                        parseResult.put("water", data.getWaterWeight());
                        parseResult.put("muscle", data.getMuscleWeight());
                        parseResult.put("bmr", data.getBmr());
                        parseResult.put("bmi", data.getBmi());
                        parseResult.put("unit", "kg");
                        BleLog.e(TAG, "parseResult " + parseResult.toString());
                        BleLog.e(TAG, "mIDeviceCallback ====" + mIDeviceCallback);

                        if (mIDeviceCallback != null) {
                            mIDeviceCallback.onParseCallback(0, parseResult.toString(), true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    BleLog.i(TAG,"测试失败，请重试");
                }
                // Whether decoding worked or failed, the session ends here: the device is
                // disconnected, the receivers unregistered and the service unbound, so another
                // reading needs a new scan or connect.
                closeBluetoothGatt();
            }
        }
    }

    private void writeValueToOldScale(User config) {
        if (mOldScaleConfigCharacteristic != null) {
            // packageDownData builds the outgoing bytes from the User profile; the write goes
            // through mBle with the tag "old".
            byte[] downData = ScalesUtils.packageDownData(config);
            mOldScaleConfigCharacteristic.setValue(downData);
            Log.d("lm_", "已经连接到手机，写数据方法" + System.currentTimeMillis() + "ms");
            mBle.requestWriteCharacteristic(deviceMac, mOldScaleConfigCharacteristic, "old");
        }
    }

    private void initUser() {
        // No other code here changes the profile, so every decode and profile write uses these
        // values.
        mUser.setAge(25);
        mUser.setHeight(175);
        mUser.setSex(1);
    }

    @Override
    public void connectDevice(final MMBleGattCallback callback, IScanCallback scanCallback) {
        this.callback = callback;
        this.mIScanCallback = scanCallback;
        if (!register) {
            inieBleReceiver();
            bindService();
        }
        // The connect is delayed 2 s. If mBle is still null or no MAC is set when the delay ends,
        // no connection is requested and nothing retries.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBle != null && deviceMac != null) {
                    mBle.requestConnect(deviceMac);
                }
            }
        }, 2000);
    }

    @Override
    public void closeBluetoothGatt() {
        // The base class close runs first, then the BleService link for deviceMac is dropped and
        // the receivers and the service released. This is also called when the service disconnects.
        super.closeBluetoothGatt();

        // The disconnect needs mBle, so it runs before mBle is cleared below.
        disconnectBle();
        // register guards unregisterReceiver, which throws IllegalArgumentException for a receiver
        // that is not registered, so a second close only repeats the base close and the
        // disconnect.
        if (register) {
            mContext.unregisterReceiver(mBleReceiver1);
            mContext.unregisterReceiver(mBleReceiver2);
            mContext.unregisterReceiver(mBleReceiver3);
            mContext.unbindService(mServiceConnection);
            // With mBle null, later scans report at once and delayed connects skip until
            // onServiceConnected sets it again.
            mBle = null;
            register = false;
        }
    }
}
