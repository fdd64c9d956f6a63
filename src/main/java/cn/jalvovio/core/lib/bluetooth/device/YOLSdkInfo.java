/*
 * Adapts a vendor scale SDK to the DeviceInfo interface: the constructor initialises the SDK once
 * per instance and keeps the QNBleApi handle. scanBluetooth collects advertisements into a keyed
 * map for a fixed time. connectDevice rescans until it sees deviceMac, then connects with a user
 * profile built from personBean. Connection events go to the MMBleGattCallback given to
 * connectDevice, and each measurement becomes a JSON string for the last IDeviceCallback handed to
 * any notify, read, write or discovery method. Those methods send nothing to the device and only
 * store the callback, so one of them must run before readings arrive, or the readings are dropped.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.torvavio.ble.QNApiManager;
import com.torvavio.ble.QNBleApi;
import com.torvavio.ble.QNBleCallback;
import com.torvavio.ble.QNBleDevice;
import com.torvavio.ble.QNBleScanCallback;
import com.torvavio.ble.QNData;
import com.torvavio.ble.QNItemData;
import com.torvavio.ble.QNResultCallback;
import com.torvavio.ble.QNUser;
import com.torvavio.ble.utils.QNLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Bridges the com.torvavio.ble SDK into DeviceInfo. Scanning, connecting and readings all go through
 * QNBleApi, not through the base class GATT calls.
 */
public class YOLSdkInfo extends DeviceInfo {
    private Context mContext;

    private QNBleApi qnBleApi;
    /**
     * Set by the connect scan to the advertisement whose MAC matched deviceMac.
     */
    private QNBleDevice device;
    private String deviceName = "";
    /**
     * Still null after construction, because the constructor passes this unset field to
     * setDeviceMac; connectDevice can only connect after setDeviceMac has been given an address.
     */
    private String deviceMac;
    /**
     * Built from personBean on the first connect and reused afterwards, so later profile changes
     * are not picked up by this instance.
     */
    private QNUser user;
    /**
     * Set by connectDevice before its scan can start a connect, which is why onConnected can call
     * it directly.
     */
    private MMBleGattCallback callback;
    private IScanCallback mIScanCallback;
    /**
     * Receives parsed readings; every notify, read, write and discovery override replaces it.
     */
    private IDeviceCallback mIDeviceCallback;

    private boolean isInitSDK = false;

    public YOLSdkInfo(Context context) {
        this(context, null);
    }

    /**
     * setDeviceName and setDeviceMac resolve to this class's overrides, so the base class and the
     * local fields get the same values. initSDK runs last and leaves qnBleApi set.
     */
    public YOLSdkInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
        mContext = context;

        setDeviceName(deviceName);

        setDeviceMac(deviceMac);

        initSDK();
    }

    /**
     * Birthday is parsed as year-month-day without zero padding, e.g. "1990-3-7"; a parse failure
     * is printed and leaves birthDay null, which is passed on as is. A sex value of 2 becomes 0
     * and every other value passes through unchanged, e.g. 1 stays 1.
     */
    private QNUser buildUser() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");

        Date birthDay = null;

        try {
            birthDay = simpleDateFormat.parse(personBean.getBirthday());
        } catch (Exception e) {
            e.printStackTrace();
        }

        int height = personBean.getHeight();
        int sex = (personBean.getSex() == 2) ? 0 : personBean.getSex();

        return new QNUser("11", height, sex, birthDay);
    }

    /**
     * Fetches the API and user only if they are not yet set, then connects with the user's id,
     * height, gender and birthday; all results come back through the callbacks below.
     */
    private void doConnect(QNBleDevice device) {
        if (qnBleApi == null) {
            qnBleApi = QNApiManager.getApi(mContext);
        }

        if (user == null) {
            user = buildUser();
        }

        qnBleApi.connectDevice(device, user.getId(), user.getHeight(), user.getGender(), user.getBirthday(), new QNBleCallback() {
            @Override
            public void onConnectStart(QNBleDevice device) {
            }

            @Override
            public void onConnected(QNBleDevice device) {
                // Success and service discovery are reported back to back with a null gatt,
                // because the SDK handles services itself; 2 and 3 are passed as given.
                callback.onConnectSuccess(null, 2);
                callback.onServicesDiscovered(null, 3);

            }

            @Override
            public void onDisconnected(QNBleDevice device) {
            }

            @Override
            public void onDeviceModelUpdate(QNBleDevice device) {
            }

            @Override
            public void onReceivedStoreData(QNBleDevice device, List<QNData> dataList) {
            }

            @Override
            public void onReceivedData(QNBleDevice device, QNData data) {
                // Every reading yields deviceType 7, operationType 2 and bodyFat 1, plus one key
                // per recognised item type. For example, an item of type 2 with value 65.3 adds
                // weight 65.3 and unit kg. Unlisted types are skipped, and a later item of the
                // same type overwrites the earlier key.
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("deviceType", 7);
                    jsonObject.put("operationType", 2);
                    jsonObject.put("bodyFat", 1);

                    List<QNItemData> items = data.getAll();

                    if (items != null) {
                        for (QNItemData qnItemData : items) {
                            float value = 0.0f;
                            if (qnItemData.type != 13) {
                                value = qnItemData.value;
                            }
                            switch (qnItemData.type) {
                                case 9:
                                    jsonObject.put("muscle", value);

                                    break;
                                case 12:
                                    jsonObject.put("bmr", value);

                                    break;
                                case 3:
                                    jsonObject.put("bmi", value);

                                    break;
                                case 2:
                                    jsonObject.put("weight", value);
                                    jsonObject.put("unit", "kg");

                                    break;
                                case 4:
                                    jsonObject.put("inFat", value);

                                    break;
                                case 10:
                                    jsonObject.put("bone", value);

                                    break;
                                case 7:
                                    jsonObject.put("water", value);

                                    break;
                            }
                        }
                    }
                } catch (Exception e) {

                }

                // If a put fails partway, the keys added before the failure are still sent; with
                // no callback stored, the reading is lost.
                if (mIDeviceCallback != null) {
                    mIDeviceCallback.onParseCallback(0, jsonObject.toString(), true);
                }
            }

            @Override
            public void onUnsteadyWeight(QNBleDevice device, float unStableWeight) {
            }

            @Override
            public void onCompete(int i) {
                BleLog.e(TAG, "===onCompete===");
            }
        });
    }

    /**
     * A scan match in connectDevice connects only to deviceMac, so this is the matched device's MAC.
     */
    private void doDisconnect() {
        qnBleApi.disconnectDevice(deviceMac);
    }

    /**
     * Starts the SDK on the application context and logs its result code asynchronously, sets
     * weight unit 0, then caches the API; the flag keeps a second call on this instance from
     * repeating any of this.
     */
    private void initSDK() {
        if (!isInitSDK) {
            QNLog.DEBUG = true;

            QNLog.log("sdk 启动");

            QNApiManager.getApi(mContext.getApplicationContext()).initSDK("YOUR_APP_ID", true, new QNResultCallback() {
                @Override
                public void onCompete(int code) {
                    Log.i(TAG, "执行结果校验:" + code);
                }
            });

            //设置重量单位
            QNApiManager.getApi(mContext).setWeightUnit(0);

            //拿到API
            qnBleApi = QNApiManager.getApi(mContext);

            isInitSDK = true;
        }
    }

    @Override
    public void closeBluetoothGatt() {
        // Base class cleanup runs first; then the connect scan stops and the matched device and any
        // other SDK connections are dropped.
        super.closeBluetoothGatt();

        qnBleApi.stopScan();
        doDisconnect();

        qnBleApi.disconnectAll();
    }

    @Override
    public void connectDevice(MMBleGattCallback callback, IScanCallback iScanCallback) {
        BleLog.e(TAG, "===connextDevice===");

        this.callback = callback;

        this.mIScanCallback = iScanCallback;

        // Only an advertisement whose MAC equals deviceMac starts a connect, so a null deviceMac
        // never connects. The first match stops the scan, so doConnect runs once.
        qnBleApi.startLeScan(null, null, new QNBleScanCallback() {
            @Override
            public void onCompete(int i) {
                Log.i("hdr-ble", "执行结果:" + i);
            }

            @Override
            public void onScan(QNBleDevice qnBleDevice) {

                QNLog.log("hdr-ble", "name:" + qnBleDevice.getDeviceName() + " mac:" + qnBleDevice.getMac() + " model:" + qnBleDevice.getModel() + " 是否开机:" + qnBleDevice.getDeviceState());

                if (deviceMac != null) {
                    if (deviceMac.equals(qnBleDevice.getMac())) {
                        device = qnBleDevice;
                        qnBleApi.stopScan();

                        doConnect(device);
                    }
                }
            }
        });
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public String parse(int serviceType, String data) {

        return null;
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void scanBluetooth(IScanCallback iScanCallback, long scanTime) {
        // Unlike connectDevice, this only lists devices and never connects; results go to the scan
        // callback stored here.
        this.mIScanCallback = iScanCallback;

        BleLog.e(TAG, "===scanBluetooth===");

        scanDevice(scanTime);
    }

    /**
     * Keyed by name and MAC joined with a colon, so a repeated advertisement replaces its own
     * entry. Each value map holds the SDK device and its name and MAC.
     */
    protected final HashMap<String, HashMap<String, Object>> mScanDeviceLists = new HashMap<String, HashMap<String, Object>>();

    /**
     * Bound to the looper of the thread that constructs this object; the scan timeout is posted
     * here.
     */
    public Handler mHandler = new Handler();

    /**
     * If the SDK is already scanning, nothing happens: no timer is posted and no second scan
     * starts.
     */
    private void scanDevice(final long scanTime) {

        if (qnBleApi == null) {
            qnBleApi = QNApiManager.getApi(mContext);
        }

        if (qnBleApi.isScanning()) {

        } else {
            // Cleared only when a new scan starts, so the final result holds just this scan's
            // devices.
            mScanDeviceLists.clear();

            // After scanTime milliseconds the scan stops and the whole map is delivered once more;
            // run() executes on the handler's thread as a plain Runnable.
            mHandler.postDelayed(new Thread(new Runnable() {
                public void run() {
                    if (qnBleApi != null) {
                        qnBleApi.stopScan();

                        if (mIScanCallback != null) {
                            mIScanCallback.onScanResult(mScanDeviceLists);
                        }
                    }
                }
            }), scanTime);

            qnBleApi.startLeScan(null, null, new QNBleScanCallback() {
                @Override
                public void onCompete(int i) {
                    Log.i("hdr-ble", "执行结果:" + i);
                }

                @Override
                public void onScan(QNBleDevice qnBleDevice) {

                    QNLog.log("hdr-ble", "name:" + qnBleDevice.getDeviceName() + " mac:" + qnBleDevice.getMac() + " model:" + qnBleDevice.getModel() + " 是否开机:" + qnBleDevice.getDeviceState());

                    final HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("device", qnBleDevice);
                    hashMap.put("name", qnBleDevice.getDeviceName());
                    hashMap.put("mac", qnBleDevice.getMac());

                    mScanDeviceLists.put(qnBleDevice.getDeviceName() + ":" + qnBleDevice.getMac(), hashMap);

                    // Each advertisement sends the whole map, so the callback sees a growing list,
                    // not single devices.
                    if (mIScanCallback != null) {
                        mIScanCallback.onScanResult(mScanDeviceLists);
                    }
                }
            });
        }
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback iDeviceCallback, byte[] datas) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback iDeviceCallback, byte[] datas) {
        mIDeviceCallback = iDeviceCallback;
    }

    /**
     * Keeps the base class and the local copy in step; the connect scan compares against the local
     * copy.
     */
    @Override
    public void setDeviceMac(String mac) {
        super.setDeviceMac(mac);

        this.deviceMac = mac;
    }

    @Override
    public void setDeviceName(String productModel) {
        super.setDeviceName(productModel);

        this.deviceName = productModel;
    }
}
