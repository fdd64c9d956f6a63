/*
 * Drives a glucose meter through the DiebetesPlus SDK instead of direct GATT calls, reporting
 * results through the app's scan, connection and device callbacks. scanBluetooth and connectDevice
 * each start a worker thread that initializes DiebetesPlusService and calls scan(). The connect
 * thread then reports success and service discovery, reads the meter's stored records and sends
 * the first one as JSON through onParseCallback. The characteristic, descriptor and
 * service-discovery overrides only record the IDeviceCallback that will receive that JSON, and
 * parse returns null. The callbacks fire on those worker threads.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.exception.ConnectException;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.telnovan.diebetes.DiebetesPlus;
import com.telnovan.diebetes.DiebetesPlusData;
import com.telnovan.diebetes.DiebetesPlusException;
import com.telnovan.diebetes.DiebetesPlusService;
import com.telnovan.diebetes.ExampleListener;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiebetesPlusSdkInfo extends DeviceInfo {

    /**
     * Set by connectDevice. closeBluetoothGatt checks it for null, but the connect thread calls it
     * directly, so connectTangPlus relies on connectDevice having stored it first.
     */
    private MMBleGattCallback callback;
    /**
     * This private field hides the inherited field of the same name. The GATT-style overrides
     * below write this one, and the connect thread reads it.
     */
    private IDeviceCallback mIDeviceCallback;
    private IScanCallback mIScanCallback;

    private String deviceName = "TANGPLUS_CODE";
    private String deviceMac = "";

    private DiebetesPlus mDiebetesPlus;

    /**
     * Set true by the connect thread once scan() returns a device, and set false on close or on an
     * SDK exception. isConnected reports it.
     */
    private boolean connectState;
    private int scanStatus = 0;
    /**
     * Created in the constructor and never replaced, so the null checks below pass. Each scan or
     * connect run calls init on it again.
     */
    private DiebetesPlusService mDiebetesPlusService;

    public DiebetesPlusSdkInfo(Context context) {
        this(context, null);
    }

    public DiebetesPlusSdkInfo(Context context, MMBluetooth bluetooth) {
        super(context, bluetooth);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
        mDiebetesPlusService = new DiebetesPlusService();
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback callback) {
        this.mIDeviceCallback = callback;
    }

    @Override
    public void closeBluetoothGatt() {
        connectState = false;
        if (mDiebetesPlusService != null) {
            mDiebetesPlusService.close();
            // Closing is reported to the connect callback as a failure carrying a ConnectException
            // whenever such a callback was registered.
            if (callback != null) {
                BleLog.i(TAG, "closeBluetoothGatt  onConnectFailure=======");
                callback.onConnectFailure(new ConnectException(null, 0));
            }
        }
        if (mDiebetesPlus != null) {
            mDiebetesPlus.close();
        }
    }

    @Override
    public void connectDevice(MMBleGattCallback callback, IScanCallback iScanCallback) {
        scanStatus = 2;
        BleLog.e(TAG, "connectDevice bod ");
        this.callback = callback;
        this.mIScanCallback = iScanCallback;
        // connectTangPlus first stops any running scan, so the service and device left by
        // scanTangPlus are closed before the connect thread initializes them again.
        connectTangPlus();
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback callback) {
        this.mIDeviceCallback = callback;
    }

    @Override
    public boolean isConnected() {
        return connectState;
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback mIDeviceCallback) {
        this.mIDeviceCallback = mIDeviceCallback;
    }

    @Override
    public String parse(int type, String data) {
        // This device builds its JSON in connectTangPlus and delivers it through onParseCallback,
        // so nothing is decoded here.
        return null;
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback callback) {
        this.mIDeviceCallback = callback;
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback callback) {
        this.mIDeviceCallback = callback;
    }

    @Override
    public void scanBluetooth(IScanCallback iScanCallback, long time) {
        this.mIScanCallback = iScanCallback;
        // Returns at once, and the result arrives later from the worker thread in scanTangPlus.
        scanTangPlus(); //搜索
    }

    @Override
    public void setDevice(String deviceName, String deviceMac) {
        // super.setDevice runs first, and the two overrides below then copy the values into this
        // class's own fields as well.
        super.setDevice(deviceName, deviceMac);
        BleLog.e(TAG, "deviceName   " + deviceName);
        BleLog.e(TAG, "deviceMac  " + deviceMac);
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
        scanStatus = 0;
        BleLog.e(TAG, "stopScanBluetooth 1 ");

        // Closes the SDK service and any device it returned. connectTangPlus calls this before it
        // starts its own thread.
        if (mDiebetesPlusService != null) {
            mDiebetesPlusService.close();
        }
        if (mDiebetesPlus != null) {
            mDiebetesPlus.close();
        }
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback callback, byte[] data) {
        this.mIDeviceCallback = callback;
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback callback, byte[] data) {
        this.mIDeviceCallback = callback;
    }

    public void scanTangPlus() {
        new Thread(new Runnable() { // 创建一个新的线程,用于搜索设备信息
            @Override
            public void run() {
                BleLog.i(TAG, "scanBluetooth======");
                try {
                    mDiebetesPlusService.init(mContext);
                    // scan() either returns the device found or throws DiebetesPlusException. The
                    // device is kept in mDiebetesPlus so the close methods can close it.
                    mDiebetesPlus = mDiebetesPlusService.scan();
                    if (mIScanCallback != null) {
                        HashMap<String, String> map = new HashMap<>();
                        // The device's MAC is reported under the key "id".
                        map.put("id", mDiebetesPlus.getMac());
                        mIScanCallback.onScanResultId(map);
                    }
                } catch (DiebetesPlusException e) {
                    e.printStackTrace();
                    if (mIScanCallback != null) {
                        // On failure the inherited mScanDeviceLists is passed to onScanResult as
                        // it stands.
                        mIScanCallback.onScanResult(mScanDeviceLists);
                    }
                }
            }
        }).start();
    }

    public void connectTangPlus() {

        stopScanBluetooth();

        new Thread(new Runnable() { // 创建一个新的线程,用于连接设备并读取血糖数据
            @Override
            public void run() {
                BleLog.i(TAG, "connectTangPlus======");
                try {
                    mDiebetesPlusService.init(mContext);
                    // The SDK's scan() is also how the connect thread gets the device it reads
                    // from, and no separate connect call is made.
                    mDiebetesPlus = mDiebetesPlusService.scan();
                    connectState = true;

                    // Success and service discovery are both reported before any data is read,
                    // passing null together with the ints 2 and 3.
                    callback.onConnectSuccess(null, 2);
                    callback.onServicesDiscovered(null, 3);

                    mDiebetesPlus.onProgress(new ExampleListener());

                    // 关闭服务
                    mDiebetesPlusService.close();

                    // readData is called after the service has been closed. Only the first record
                    // in the list is used.
                    List<DiebetesPlusData> datas = mDiebetesPlus.readData();
                    String glucoseValue = "";
                    String timeValue = "";
                    if (datas != null && datas.size() > 0) {
                        DiebetesPlusData tangPlusData = datas.get(0);
                        BleLog.i(TAG, "bg last value=======" + tangPlusData.getValue().intValue() / 100);
                        BleLog.i(TAG, "bg last time=======" + tangPlusData.getTime().getTime());
                        // The stored value is divided by 100.0, so 563 becomes "5.63", while the
                        // log above uses integer division and shows 5. An empty or null list
                        // leaves both strings empty, and the JSON is still sent.
                        glucoseValue = tangPlusData.getValue().intValue() / 100.0 + "";
                        timeValue = tangPlusData.getTime().getTime() + "";
                    }

                    if (mIDeviceCallback != null) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("deviceType", 4);
                            jsonObject.put("glucoseValue", glucoseValue);
                            jsonObject.put("time", timeValue);
                            jsonObject.put("needTime", true);
                            if (mIDeviceCallback != null) {
                                // Delivered with code 0, on this worker thread, to whichever
                                // callback the most recent GATT-style override stored.
                                mIDeviceCallback.onParseCallback(0, jsonObject.toString(), true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (DiebetesPlusException e) {
                    e.printStackTrace();
                    BleLog.i(TAG, "DiebetesPlusException=======" + e);
                    // Any SDK failure during scan or read lands here. connectState is cleared and
                    // the failure goes to the connect callback with a null exception.
                    connectState = false;
                    callback.onConnectFailure(null);
                }
            }
        }).start();
    }
}
