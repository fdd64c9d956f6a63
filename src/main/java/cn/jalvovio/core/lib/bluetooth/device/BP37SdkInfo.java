/*
 * Bridges a blood-pressure monitor whose link is run by the MhealthApplication SDK rather than by
 * GATT calls, so the read, write and notify overrides only store the device callback. Scanning and
 * connecting both go through tryConnect, which asks the SDK to connect and polls the isConnect
 * flag. The SDK's ConnectStatusListener sets that flag, and a disrupted-link exception clears it.
 * When the SDK reports STATUS_MEASURE_PREPARED, an empty deviceMac turns the event into a scan
 * result and a matching one into a connection that starts measuring. Finished readings arrive in
 * onResultDataChanged and go to the device callback as JSON, so parse has nothing to decode.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.belvetia.open.sdk.MhealthApplication;
import com.belvetia.open.sdk.bluetooth.BluetoothConnector;
import com.belvetia.open.sdk.bluetooth.ConnectStatus;
import com.belvetia.open.sdk.bluetooth.ExceptionType;
import com.belvetia.open.sdk.bluetooth.MeasureException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BP37SdkInfo extends DeviceInfo implements BluetoothConnector.ConnectStatusListener, BluetoothConnector.ExceptionListener, BluetoothConnector.MeasureDataListener {

    private final String TAG = BP37SdkInfo.class.getSimpleName();
    private IScanCallback mIScanCallback;
    private String deviceName = "";
    private String deviceMac = "";
    private MhealthApplication mhealthApp;
    private int scanStatus = 0;
    /**
     * Every delayed step below runs on the main thread through this handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler handler = new Handler();
    /**
     * Connection callback stored by connectDevice; tryConnect with type 2 and
     * onConnectStatusChanged report through it.
     */
    private MMBleGattCallback callback;

    public BP37SdkInfo(Context context) {
        this(context, null);
    }

    public BP37SdkInfo(Context context, MMBluetooth btHelper) {
        super(context, btHelper);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
        // Registers this object with the SDK as its connect-status, exception and measure-data
        // listener; connectDevice and tryConnect register again on a fresh getInstance.
        mhealthApp = MhealthApplication.getInstance(context);
        mhealthApp.registerListeners(this, this, this);
    }

    @Override
    public void onServicesDiscovered(final IDeviceCallback callback) {
        // Only the callback is kept, because results come from onResultDataChanged and not from
        // characteristic traffic.
        mIDeviceCallback=callback;
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback callback) {
        mIDeviceCallback=callback;
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback callback) {
        mIDeviceCallback=callback;
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback callback) {
        mIDeviceCallback=callback;
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback callback, byte[] data) {
        mIDeviceCallback=callback;
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback callback) {
        mIDeviceCallback=callback;
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback callback, byte[] data) {
        mIDeviceCallback=callback;
    }

    @Override
    public String parse(int type, String data) {
        // Always null, since the SDK listener delivers readings whole.
        return null;
    }

    @Override
    public void scanBluetooth(IScanCallback scanCallback, long scanPeriod) {
        mIScanCallback = scanCallback;
        BleLog.e(TAG, "scanBluetooth");
        // A scan is a tryConnect run of type 1. A found device is reported through onScanResultId
        // from onConnectStatusChanged, and after five failed attempts onScanResult receives
        // mScanDeviceLists.
        tryConnect(0, 1);
    }


    @Override
    public void stopScanBluetooth() {
        scanStatus = 0;
        BleLog.e(TAG, "stopScanBluetooth 1 ");
    }

    @Override
    public void closeBluetoothGatt() {

    }


    /**
     * Waits 2 s for the SDK to report a connection. If it does, connect success and services
     * discovered are reported with a null gatt and measuring starts. If not, tryConnect takes over
     * with type 2, which ends in onConnectFailure if every attempt fails.
     */
    @Override
    public void connectDevice(final MMBleGattCallback bluetoothGattCallback, IScanCallback scanCallback) {
        scanStatus = 2;
        BleLog.e(TAG, "connectDevice bod ");
        callback = bluetoothGattCallback;
        mIScanCallback = scanCallback;
        // Takes a fresh SDK instance and registers again before the 2 s wait, so status callbacks
        // reach this object.
        mhealthApp = MhealthApplication.getInstance(mContext);
        mhealthApp.registerListeners(this, this, this);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    if (bluetoothGattCallback != null) {
                        bluetoothGattCallback.onConnectSuccess(null, 2);
                        bluetoothGattCallback.onServicesDiscovered(null, 3);
                    }
                    mhealthApp.beginMeasure();
                } else {
                    tryConnect(0, 2);
                }
            }
        }, 2000);


    }



    /**
     * 尝试连接设备，最多 5 次，失败后回调结果
     */
    private void tryConnect(final int attempt, final int type) {

        BleLog.e(TAG, "tryConnect " + attempt);
        mhealthApp = MhealthApplication.getInstance(mContext);
        mhealthApp.registerListeners(this, this, this);
        // Each attempt waits 3 s, starts a connect, then checks 5 s later. That makes about 8 s
        // per attempt and about 40 s for five failed attempts.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // beginConnect drops any link the SDK holds, so the flag waits for a new report.
                isConnect = false;
                mhealthApp.beginConnect();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // attempt counts from 0, so attempts 0 to 3 schedule another try and
                        // attempt 4 is the fifth and last. When connected, nothing happens here,
                        // because onConnectStatusChanged has already reported.
                        if (!isConnected()&&attempt<4) {
                            tryConnect(attempt+1, type);
                        }else if(!isConnected()&&attempt>=4){
                            // Type 1 comes from scanBluetooth and type 2 from connectDevice; any
                            // other type ends without a report.
                            if(type==1&&mIScanCallback!=null){
                                mIScanCallback.onScanResult(mScanDeviceLists);
                            }else if(type==2&&callback!=null){
                                callback.onConnectFailure(null);
                            }
                        }
                    }
                }, 5 * 1000);
            }
        }, 3 * 1000);

    }

    @Override
    public boolean isConnected() {
        // Reflects only the SDK's status and exception reports through isConnect, not a GATT
        // state.
        return isConnect;
    }

    /**
     * Becomes true only on STATUS_MEASURE_PREPARED. Once true, it stops the retries in tryConnect.
     * It is false again when tryConnect asks the SDK to connect afresh or the SDK reports the link
     * disrupted.
     */
    private boolean isConnect = false;

    @Override
    public void onConnectStatusChanged(ConnectStatus status, String deviceId) {
        // Only STATUS_MEASURE_PREPARED changes state; every other status is just logged.
        switch (status) {
            case STATUS_MEASURE_PREPARED:
                BleLog.d("Bluetooth37Service", "---已经成功连接可以测量！---" + deviceId);
                isConnect = true;
                // An empty deviceMac means no device has been chosen yet, as during a scan, so the
                // SDK's deviceId is handed out under the key "id" for the caller to pick.
                if (TextUtils.isEmpty(deviceMac)) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("id", deviceId);
                    if (mIScanCallback != null) {
                        mIScanCallback.onScanResultId(params);
                    }
                } else if (deviceMac.equals(deviceId)) {
                    if (callback != null) {
                        // Reports success and discovery with a null gatt and codes 2 and 3, the
                        // same as connectDevice, so callers see the usual connect and discovery
                        // steps.
                        callback.onConnectSuccess(null, 2);
                        callback.onServicesDiscovered(null, 3);
                    }
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mhealthApp.beginMeasure();
                        }
                    }, 1 * 1000);

                }
                break;
        }
        BleLog.d("Bluetooth37Service", "---连接状态！---" + status.toString());
    }

    @Override
    public void onExceptionOcurred(MeasureException exception) {
        // Only a disrupted link clears the flag; other exception types leave it unchanged.
        if (exception.getType() == ExceptionType.TYPE_CONNECT_DISRUPTED) {
            isConnect = false;
        }
    }


    @Override
    public void onProcessDataChanged(int pressureValue, int processStatus) {
    }


    @Override
    public void onResultDataChanged(int systolic, int diastolic, int heartRate) {
        JSONObject object = new JSONObject();
        try {
            // deviceType 3 with the keys gaoya, diya and xinlv matches the JSON that
            // BaolaiteBPInfo.parse builds, so both blood-pressure sources give the same shape.
            object.put("deviceType", 3);
            object.put("gaoya", systolic);
            object.put("diya", diastolic);
            object.put("xinlv", heartRate);
            BleLog.e(TAG, "onResultDataChanged " + object.toString());
            if (mIDeviceCallback != null) {
                // The result is pushed here rather than returned from parse, which yields null for
                // this device.
                mIDeviceCallback.onParseCallback(0, object.toString(), true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setDeviceMac(String deviceMac) {
        // Keeps a local copy because onConnectStatusChanged compares the SDK's deviceId against
        // this.deviceMac.
        super.setDeviceMac(deviceMac);
        this.deviceMac = deviceMac;
    }

    @Override
    public void setDeviceName(String deviceName) {
        super.setDeviceName(deviceName);
        this.deviceName = deviceName;
    }

    @Override
    public void setDevice(String deviceName, String deviceMac) {
        super.setDevice(deviceName, deviceMac);
        BleLog.e(TAG, "deviceName   " + deviceName);
        BleLog.e(TAG, "deviceMac  " + deviceMac);
        // Goes through the overridden setters so the local copies follow the base class values.
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
    }

}
