/*
 * Adapts a vendor body-fat scale SDK to the DeviceInfo interface, so the rest of the Bluetooth
 * layer can scan for, connect to and read the scale. The constructor creates the SDK with two
 * listeners and hooks the shared scan service to an inner scan listener. The scanStatus field
 * decides what each scan result does: in mode 1 results are collected into a list, and in mode 2
 * the result whose address matches deviceMac is connected. Once connected, the status listener
 * sends the user's profile to the scale. The data listener turns weight and body readings into
 * JSON strings for the stored IDeviceCallback.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.exception.ConnectException;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.cyrevo.sdk.BTNotReadyException;
import com.cyrevo.sdk.BTStatusListener;
import com.cyrevo.sdk.BluetoothSDKBase;
import com.cyrevo.sdk.BodyInfo;
import com.cyrevo.sdk.IDataListener;
import com.cyrevo.sdk.bt.InnerScanListener;
import com.cyrevo.sdk.bt.scan.BluetoothScanService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UbuntaSdkInfo extends DeviceInfo {
    // 赋值 --------------------------------------根据设备的不同进行来添加
    private String deviceName = "cyrevo hs 01";
    private String deviceMac = "";

    private String UID;

    /**
     * Maps SDK connection events onto the MMBleGattCallback given to connectDevice; each handler
     * checks for null because the callback is set only once connectDevice has run.
     */
    private BTStatusListener onBtStatusListener = new BTStatusListener() {
        @Override
        public void onScanStart() {
            BleLog.e(TAG, "onScanStart ");
        }

        @Override
        public void onScanEnd(boolean connected) {
            BleLog.e(TAG, "onScanEnd " + connected);
        }

        @Override
        public void onConnectStart() {
            BleLog.e(TAG, "onConnectStart ");
        }

        @Override
        public void onConnectSuccess(String s, String s1) {
            BleLog.e(TAG, "onConnectSuccess " + s + " " + s1);
            if (callback != null) {
                // The SDK manages the link itself, so both callbacks receive null for the device
                // object, with fixed status values 2 and 3.
                callback.onConnectSuccess(null, 2);
                callback.onServicesDiscovered(null, 3);
            }

        }

        @Override
        public void onConnectFailed() {
            BleLog.e(TAG, "onConnectFailed ");
            // Disconnects first so the SDK is reset before the failure is reported upward; the
            // same order is used in onDisconnected.
            closeBluetoothGatt();
            if (callback != null) {
                callback.onConnectFailure(new ConnectException(null, 0));
            }
        }

        @Override
        public void onDisconnected() {
            BleLog.e(TAG, "onDisconnected ");
            closeBluetoothGatt();
            if (callback != null) {
                callback.onConnectFailure(new ConnectException(null, 0));
            }
        }

        @Override
        public void onReadWriteStatus(boolean r, boolean w) {
            BleLog.e(TAG, "onReadWriteStatus " + r + "　" + w);
            // The profile is written only when both read and write are ready; with either one
            // false the SDK could throw BTNotReadyException.
            if (!r || !w) {
                return;
            }
            try {
                // A sex of 1 selects the male profile and any other value the female one; height
                // and age come from personBean.
                if (personBean.getSex() == 1) {
                    bluetoothSDK.weightVisitorMan(personBean.getHeight(), personBean.getAge());
                } else {
                    bluetoothSDK.weightVisitorWoman(personBean.getHeight(), personBean.getAge());
                }
            } catch (BTNotReadyException e) {
                e.printStackTrace();
            }
        }

        public void onConnecting() {
            BleLog.e(TAG, "onConnecting ");
        }
    };
    private InnerScanListener innerScanListener = new InnerScanListener() {
        @Override
        public void scanDevice(BluetoothDevice device) {

            // Only names containing "cyrevo hs 01" or "cyrevo hs 02" pass, and a device with a null
            // name is dropped.
            if (device.getName() == null || (!device.getName().contains("cyrevo hs 01") && !device.getName().contains("cyrevo hs 02"))) {
                return;
            }

            String deviceName = device.getName();
            String deviceMac = device.getAddress();
            BleLog.e(TAG, "scanDevice  " + deviceName + "  " + deviceMac);
            // The locals above hide the fields of the same name, so the outer instance's deviceMac
            // is reached through UbuntaSdkInfo.this. The list path runs when no target MAC is set
            // or the mode is not 2 (connect).
            if (TextUtils.isEmpty(UbuntaSdkInfo.this.deviceMac) || scanStatus != 2) {
                HashMap map = new HashMap<>();
                map.put("device", device);
                map.put("name", deviceName);
                map.put("mac", deviceMac);
                // Keying by "name:mac" means repeated advertisements from one scale overwrite a
                // single entry instead of adding duplicates.
                mScanDeviceLists.put(deviceName + ":" + deviceMac, map);
            } else {
                BleLog.e(TAG, "scanDevice  deviceMac 不为null" + UbuntaSdkInfo.this.deviceMac + "  " + deviceMac);
                if (UbuntaSdkInfo.this.deviceMac.equals(deviceMac)) {
                    BleLog.e(TAG, "scanDevice  找到设备，开始连接" + deviceName + "  " + deviceMac);
                    // Scanning stops before connectBT so the scan does not run alongside the
                    // connection attempt.
                    scanService.stopScan();
                    boolean connected = bluetoothSDK.connectBT(deviceName, deviceMac);
                    BleLog.e(TAG, "bluetoothSDK  连接 " + connected);
                    if (!connected) {
                        // On the first failure the service is bound again and the connect is
                        // retried exactly once; a second failure is reported as a ConnectException
                        // with code 0.
                        serviceBound = bluetoothSDK.bindService();
                        if (!serviceBound) {
                            BleLog.e(TAG, " 米熊体重秤绑定服务失败");
                        }
                        connected = bluetoothSDK.connectBT(deviceName, deviceMac);
                        if (!connected) {
                            if (callback != null) {
                                callback.onConnectFailure(new ConnectException(null, 0));
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void scanFinished(BluetoothDevice device) {
            BleLog.e(TAG, " scanFinished " + scanStatus + "  " + mIScanCallback);
            // The collected list is delivered only in scan mode 1; in connect mode (2) or after
            // stopScanBluetooth (0) the finish event is only logged.
            if (mIScanCallback != null && scanStatus == 1) {
                mIScanCallback.onScanResult(mScanDeviceLists);
            }
        }

        @Override
        public void scanStart() {
            BleLog.e(TAG, "scanStart ");
        }
    };
    private boolean find = false;
    private MMBleGattCallback callback;
    private IScanCallback mIScanCallback;
    private Context context;
    /**
     * Scan mode: 0 is stopped, 1 is set by scanBluetooth (collect results), 2 is set by
     * connectDevice (connect to deviceMac).
     */
    private int scanStatus = 0;
    boolean serviceBound;
    /**
     * True until the first non-zero-status weight arrives, which triggers one profile write; reset
     * to true once body info arrives, ready for the next weighing.
     */
    private boolean firstData = true;
    private IDataListener dataListener = new IDataListener() {
        @Override
        public void onNotificationBodyInfo(BodyInfo bodyInfo) {
            BleLog.e(TAG, "onNotificationBodyInfo " + bodyInfo.toString());
            JSONObject object = new JSONObject();
            try {
                // deviceType 7 and bodyFat 1 are the fixed values this class sends in every JSON;
                // operationType "2" marks a full body-composition result.
                object.put("deviceType", 7);
                object.put("operationType", "2");
                object.put("bodyFat", 1);
                object.put("weight", bodyInfo.weight);
                object.put("bone", bodyInfo.bone);
                object.put("inFat", bodyInfo.inFat);
                object.put("water", bodyInfo.water);
                // The SDK gives muscle as a percentage, which is converted to kilograms: 40
                // percent at 70 kg gives 0.40 × 70 = 28.0.
                object.put("muscle", bodyInfo.muscle / 100f * bodyInfo.weight);
                object.put("bmr", bodyInfo.bmr);
                // BMI is weight over height in metres squared, with height taken in centimetres:
                // 70 kg at 175 cm gives 70 / (1.75 × 1.75) ≈ 22.857143, stored as a string.
                object.put("bmi", "" + (float) (bodyInfo.weight / ((personBean.getHeight() / 100.0) * (personBean.getHeight() / 100.0))));
                object.put("unit", "kg");
                BleLog.e(TAG, "parseResult " + object.toString());
                if (mIDeviceCallback != null) {
                    mIDeviceCallback.onParseCallback(0, object.toString(), true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            firstData = true;
        }

        @Override
        public void onNotificationWeight(int status, float weight) {
            BleLog.e(TAG, "onNotificationWeight " + status + " " + weight);
            JSONObject object = new JSONObject();
            try {
                object.put("deviceType", 7);
                object.put("bodyFat", 1);
                // Status 0 gives operationType "1", and any other status gives "0" after the
                // one-time profile write below.
                if (status == 0) {
                    object.put("operationType", "1");
                } else {
                    if (firstData) {
                        try {
                            if (personBean.getSex() == 1) {
                                bluetoothSDK.weightVisitorMan(personBean.getHeight(), personBean.getAge());
                            } else {
                                bluetoothSDK.weightVisitorWoman(personBean.getHeight(), personBean.getAge());
                            }
                        } catch (BTNotReadyException e) {
                            e.printStackTrace();
                        }
                        firstData = false;
                    }
                    object.put("operationType", "0");
                }
                // In this message weight is sent as a string, while the body-info message stores
                // it as a number.
                object.put("weight", "" + weight);
                object.put("unit", "kg");
                BleLog.e(TAG, "parseResult " + object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sent even if a JSONException cut the object short, so a partial JSON can reach the
            // callback.
            if (mIDeviceCallback != null) {
                mIDeviceCallback.onParseCallback(0, object.toString(), true);
            }
        }

        @Override
        public void onScaleUser(int i) {
            BleLog.e(TAG, "onScaleUser " + i);
        }

        @Override
        public void onReadHardwareID(String s) {
            BleLog.e(TAG, "onReadHardwareID " + s);
        }

        @Override
        public void onSetHardwareId(int i) {
            BleLog.e(TAG, "onSetHardwareId " + i);
        }

        @Override
        public void onResetHardwareId(int i) {
            BleLog.e(TAG, "onResetHardwareId " + i);
        }

        @Override
        public void onReadHardwareSoftVar(int i) {
            BleLog.e(TAG, "onReadHardwareSoftVar ");
        }
    };
    private BluetoothSDKBase bluetoothSDK;
    private BluetoothScanService scanService = BluetoothScanService.getInstance();

    public UbuntaSdkInfo(Context context) {
        this(context, null);
    }

    public UbuntaSdkInfo(Context context, MMBluetooth bluetooth) {
        super(context, bluetooth);
        this.context = context;
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
        // The SDK must exist before the scan service is initialised, because innerScanListener
        // calls bluetoothSDK.connectBT from scan results.
        this.bluetoothSDK = new BluetoothSDKBase(this.context, onBtStatusListener, dataListener);
        BleLog.e(TAG, "connectDevice bindService ");
        serviceBound = bluetoothSDK.bindService();
        if (!serviceBound) {
            BleLog.e(TAG, " 米熊体重秤绑定服务失败");
        }

        // Registers innerScanListener as the receiver of results and start/finish events for the
        // shared scan service.
        scanService.init(this.context, -1, null, innerScanListener);

    }

    @Override
    public void closeBluetoothGatt() {
        // Catches every Throwable so a failing disconnect inside a listener callback cannot stop
        // the failure report that follows it.
        try {
            if (bluetoothSDK != null) {
                bluetoothSDK.disconnectBT();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectDevice(MMBleGattCallback callback, IScanCallback mIScanCallback) {
        // Connect mode is set before scanning starts, so scanDevice matches against deviceMac
        // instead of filling the list.
        scanStatus = 2;
        BleLog.e(TAG, "connectDevice bod ");
        this.callback = callback;
        this.mIScanCallback = mIScanCallback;


        // When already connected, no scan starts and no callback fires from here.
        if (isConnected()) {
            BleLog.e(TAG, "connectDevice isConnected ");
        } else {
            BleLog.e(TAG, "connectDevice bod 2");

            BleLog.e(TAG, "connectDevice bod 扫描 " + scanService);
            // The list is cleared so entries from an earlier scan are not reported with this one.
            mScanDeviceLists.clear();
            if (scanService != null) {
                scanService.startScan();
            }
        }
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback mIDeviceCallback) {
        // Only stores the callback; notifications come through dataListener, so the read and write
        // methods below likewise just store it.
        this.mIDeviceCallback = mIDeviceCallback;

    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback mIDeviceCallback) {
        this.mIDeviceCallback = mIDeviceCallback;

    }

    @Override
    public boolean isConnected() {
        BleLog.e(TAG, "isConnected 0");
        boolean isConnected = false;
        // Connection state is read straight from the SDK on each call and is not cached.
        if (!bluetoothSDK.isConnectedBT()) {
            isConnected = false;
        } else {
            BleLog.e(TAG, "isConnected 1");
            isConnected = true;
        }
        return isConnected;
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback callback) {
        enableNotificationOfCharacteristic(callback);
    }

    @Override
    public String parse(int type, String jsonStr) {
        // Returns null; the JSON is built inside dataListener and delivered through
        // mIDeviceCallback instead.
        return null;
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback mIDeviceCallback) {
        this.mIDeviceCallback = mIDeviceCallback;
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback mIDeviceCallback) {
        this.mIDeviceCallback = mIDeviceCallback;
    }


    @Override
    public void scanBluetooth(IScanCallback mIScanCallback, long period) {
        this.mIScanCallback = mIScanCallback;
        // List mode; period is not used, and the scan ends when the service reports scanFinished.
        scanStatus = 1;
        BleLog.e(TAG, "scanBluetooth 1 ");
        // When already connected, this returns without calling mIScanCallback.
        if (isConnected()) {
            return;
        }
        if (scanService != null) {
            mScanDeviceLists.clear();
            scanService.startScan();
            BleLog.e(TAG, "startScan 1 ");
        } else {
            BleLog.e("deviceName" + deviceName);
            BleLog.e("deviceMac" + deviceMac);
            if (mIScanCallback != null) {
                // Without a scan service, the current list, which may be empty, is returned at
                // once.
                mIScanCallback.onScanResult(mScanDeviceLists);
            }
        }


    }

    @Override
    public void setDevice(String deviceName, String deviceMac) {
        super.setDevice(deviceName, deviceMac);
        BleLog.e(TAG, "deviceName   " + deviceName);
        BleLog.e(TAG, "deviceMac  " + deviceMac);
        // Also updates the local fields, because scanDevice matches against the local deviceMac.
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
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


    @Override
    public void stopScanBluetooth() {
        // Resets the mode first, so a scanFinished arriving after the stop does not deliver
        // results.
        scanStatus = 0;
        BleLog.e(TAG, "stopScanBluetooth 1 ");
        if (scanService != null) {
            scanService.stopScan();
        }
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback mIDeviceCallback, byte[] data) {
        // data is not used; only the callback is stored, for later parsed results.
        this.mIDeviceCallback = mIDeviceCallback;
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback mIDeviceCallback, byte[] data) {
        this.mIDeviceCallback = mIDeviceCallback;
    }
}
