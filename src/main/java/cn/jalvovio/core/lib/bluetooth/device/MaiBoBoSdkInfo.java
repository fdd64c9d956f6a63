/*
 * Runs a blood pressure monitor through classic Bluetooth discovery and the iknet
 * BluetoothManager. The searchDevices receiver handles ACTION_FOUND according to bleState. During
 * a scan (1) it collects devices whose name contains "BP" into mScanDeviceLists, which is reported
 * once the scan time runs out. During a connect (2) it waits for the address equal to deviceMac,
 * moves to state 3 and starts the SDK on a worker thread. onBTMeasureListener then reports the
 * connection to the MMBleGattCallback from connectDevice, and sends each measurement as JSON to
 * the stored IDeviceCallback before stopping the SDK service. closeBluetoothGatt stops measuring,
 * unregisters the receiver and shuts the service down two seconds later.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.iknet.iknetbluetoothlibrary.BluetoothManager;
import com.iknet.iknetbluetoothlibrary.MeasurementResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 脉搏波血压sdk
 */
public class MaiBoBoSdkInfo extends DeviceInfo {

    private final String TAG = MaiBoBoSdkInfo.class.getSimpleName();

    private String deviceName = "";
    private String deviceMac = "";

    /**
     * Set by the notification, read, write and onServicesDiscovered overrides of this class;
     * onMeasureResult sends readings to this field.
     */
    private IDeviceCallback mIDeviceCallback;

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, and the startDiscovery and
     * cancelDiscovery calls here assume it is not null.
     */
    private BluetoothAdapter btAdapt;

    private Context mContext;

    /**
     * Single SDK instance that runs the connection and measurement; it is started only from the
     * receiver's connect branch.
     */
    private final BluetoothManager bluetoothManager;

    /**
     * Set in connectDevice; onConnected dereferences it, which holds because the SDK starts only
     * after connectDevice has set bleState to 2.
     */
    private MMBleGattCallback callback;
    private IScanCallback mIScanCallback;

    // 0: 停止查询 1:查询设备名包含BP的 2:查询当前设备蓝牙Mac 3.已经搜索到 , 已经开始连接
    private int bleState = 0;

    /**
     * Runs the delayed scan report and the delayed service shutdown on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean hasStop = false;

    // searchDevices is registered with this filter while searchRegistered is true
    private IntentFilter searchFilter;
    /**
     * Keeps searchDevices from being registered twice or unregistered while not registered, which
     * would make unregisterReceiver throw IllegalArgumentException.
     */
    private boolean searchRegistered = false;


    public MaiBoBoSdkInfo(Context pContext) {
        this(pContext, null);
    }

    public MaiBoBoSdkInfo(Context pContext, MMBluetooth pMMBluetooth) {
        super(pContext, pMMBluetooth);
        mContext = pContext;
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
        bluetoothManager = BluetoothManager.getInstance(pContext);
        //获得蓝牙搜索的蓝牙设备的方法
        btAdapt = BluetoothAdapter.getDefaultAdapter();

        //注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        // Only ACTION_FOUND is acted on; the other three actions still reach onReceive and are
        // ignored there.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // 用来检测蓝牙是否打开
        // Registered from construction onwards; onDisconnected and closeBluetoothGatt unregister
        // it, and the next scanBluetooth or connectDevice registers it again.
        searchFilter = filter;
        registerSearchDevices();
    }

    /**
     * Synchronized with unregisterSearchDevices so that the flag and the actual registration
     * always change together.
     */
    private synchronized void registerSearchDevices() {
        if (!searchRegistered) {
            mContext.registerReceiver(searchDevices, searchFilter);
            searchRegistered = true;
        }
    }

    private synchronized void unregisterSearchDevices() {
        if (searchRegistered) {
            // The flag is cleared before the call, so even if unregistering throws it stays false
            // and registerSearchDevices can register again.
            searchRegistered = false;
            mContext.unregisterReceiver(searchDevices);
        }
    }


    /**
     * 处理设备解析后的数据
     *
     * @param pType               MMBleGattCallback中设备返回的状态值
     * @param pResponseFromDevice 设备返回的数据
     * @return String 完成解析后返回json数据, 不需要解析返回null
     */
    @Override
    public String parse(int pType, String pResponseFromDevice) {
        // Readings arrive through onBTMeasureListener, not through parse.
        return null;
    }

    @Override
    public void closeBluetoothGatt() {
        // Stops the current measurement at once; only the service shutdown waits the two seconds.
        bluetoothManager.stopMeasure();
        // 延迟断开BT外设服务
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                myStopBT();
            }
        }, 2000);
        unregisterSearchDevices();
        super.closeBluetoothGatt();
    }

    @Override
    public void connectDevice(MMBleGattCallback pMMBleGattCallback,
                              IScanCallback pIScanCallback) {
        BleLog.e(TAG, "connextDevice");
        // 这个是连接不是扫描 需要将扫描到的设备mac传入
        this.callback = pMMBleGattCallback;
        this.mIScanCallback = pIScanCallback;
        // State 2 makes the receiver look for the address in deviceMac, so setDevice must have
        // supplied a MAC before this call.
        bleState = 2;
        // Registers again in case onDisconnected or closeBluetoothGatt removed the receiver.
        registerSearchDevices();
        btAdapt.startDiscovery();
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback pIDeviceCallback) {
        mIDeviceCallback = pIDeviceCallback;
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback pIDeviceCallback) {
        mIDeviceCallback = pIDeviceCallback;
    }


    @Override
    public boolean isConnected() {
        // Asks the SDK directly; the scan timeout uses this to skip its report once a link exists.
        return bluetoothManager.isConnectBT();
    }

    /**
     * 断开BT外设服务
     */
    public void myStopBT() {
        try {
            // Errors from the SDK teardown are logged and swallowed, so the result, error,
            // disconnect and close paths that call this never throw from here.
            bluetoothManager.stopBTAffair();
        } catch (Exception e) {
            BleLog.d(TAG, "三方解广播注册时的异常+" + e);
        }
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback pIDeviceCallback) {
        mIDeviceCallback = pIDeviceCallback;
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback pIDeviceCallback) {
        mIDeviceCallback = pIDeviceCallback;
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback pIDeviceCallback) {
        mIDeviceCallback = pIDeviceCallback;
    }

    @Override
    public void scanBluetooth(final IScanCallback mIScanCallback, long pTime) {
        this.mIScanCallback = mIScanCallback;
        BleLog.e(TAG, "scanBluetooth");
        // Each scan starts from an empty list so devices from an earlier scan are not reported
        // again.
        mScanDeviceLists.clear();
        registerSearchDevices();
        // 开始扫描蓝牙设备
        btAdapt.startDiscovery();
        // 扫描设备状态
        bleState = 1;

        // 扫描时间结束后返回扫描结果
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // pTime is in milliseconds; if the SDK is connected when it elapses, discovery is
                // not cancelled and nothing is reported.
                if (!isConnected()) {
                    BleLog.d(TAG, deviceMac + " ：扫描时间结束，停止扫描... " + mIScanCallback);
                    btAdapt.cancelDiscovery();
                    if (mIScanCallback != null) {
                        // Reports the "BP" devices collected while bleState was 1, keyed by name,
                        // ":" and address.
                        mIScanCallback.onScanResult(mScanDeviceLists);
                    }
                }
            }
        }, pTime);
    }

    @Override
    public void setDevice(String pDeviceName, String pDeviceMac) {
        // Updates the base class first, then the local copies; deviceMac is what the connect
        // branch of the receiver compares against.
        super.setDevice(pDeviceName, pDeviceMac);
        BleLog.e(TAG, "deviceName   " + pDeviceName);
        BleLog.e(TAG, "deviceMac  " + pDeviceMac);
        setDeviceName(pDeviceName);
        setDeviceMac(pDeviceMac);
    }

    @Override
    public void setDeviceName(String pDeviceName) {
        super.setDeviceName(pDeviceName);
        deviceName = pDeviceName;
    }

    @Override
    public void setDeviceMac(String pDeviceMac) {
        super.setDeviceMac(pDeviceMac);
        deviceMac = pDeviceMac;
    }


    @Override
    public void stopScanBluetooth() {
        // Changes only the state the receiver checks; discovery runs on until it ends or is
        // cancelled, but found devices are ignored.
        bleState = 0;
        BleLog.e(TAG, "stopScanBluetooth 1 ");
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback pIDeviceCallback, byte[] pData) {
        mIDeviceCallback = pIDeviceCallback;
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback pIDeviceCallback, byte[] pData) {
        mIDeviceCallback = pIDeviceCallback;
    }

    /**
     * 测量回调
     */
    private BluetoothManager.OnBTMeasureListener onBTMeasureListener = new BluetoothManager.OnBTMeasureListener() {
        public void onMeasureResult(MeasurementResult mes) {
            // Systolic, diastolic and heart rate from the SDK go out under gaoya, diya and xinlv,
            // with deviceType 3.
            int systolicPressure = mes.getCheckShrink();
            int diastolicPressure = mes.getCheckDiastole();
            int pulse = mes.getCheckHeartRate();
            JSONObject result = new JSONObject();
            try {
                result.put("deviceType", 3);
                result.put("gaoya", systolicPressure);
                result.put("diya", diastolicPressure);
                result.put("xinlv", pulse);
                BleLog.e(TAG, "onMeasureResult " + result.toString());
                if (mIDeviceCallback != null) {
                    mIDeviceCallback.onParseCallback(0, result.toString(), true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 测量完成 断开BT外设服务
            myStopBT();
        }

        public void onPower(String power) {
            BleLog.d(TAG, "电量====" + power);
        }

        public void onDisconnected(BluetoothDevice device) {
            BleLog.d(TAG, "onDisconnected");
            // Service shutdown comes first, so it runs even if unregistering the receiver fails.
            myStopBT();
            try {
                // An exception from unregistering is caught and logged.
                unregisterSearchDevices();
            } catch (Exception e) {
                BleLog.d(TAG, "自己解广播注册时的异常+" + e);
            }

        }

        public void onMeasureError() {
            BleLog.d(TAG, "测量错误");
            myStopBT();
        }

        public void onConnected(boolean isSuccess, BluetoothDevice device) {
            BleLog.d(TAG, "是否连接成功===================================");
            if (!isSuccess) {
                // The failure carries no exception object.
                callback.onConnectFailure(null);
                return;
            }
            // 连接成功, 并返回连接成功状态
            bleState = 3;
            // Both connection and service discovery (states 2 and 3) are reported from this single
            // SDK event.
            callback.onConnectSuccess(null, 2);
            callback.onServicesDiscovered(null, 3);
        }

        public void onRunning(String info) {
            BleLog.d(TAG, "测量过程中的值" + info);

        }

        public void onFoundFinish(List<BluetoothDevice> devices) {
            // 不使用 蓝牙设备查询由广播完成
        }
    };


    /**
     * 注册广播，通过action的值来进行判断动作
     */
    private BroadcastReceiver searchDevices = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                Bundle b = intent.getExtras();

                // Every extra of the found intent is logged, with its key used as the log tag.
                Object[] lstName = b.keySet().toArray();

                // 显示所有收到的消息及其细节

                for (int i = 0; i < lstName.length; i++) {

                    String keyName = lstName[i].toString();

                    Log.e(keyName, String.valueOf(b.get(keyName)));

                }

                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Devices that report no name are skipped in both the scan and connect states.
                if (device.getName() != null) {
                    // 当正在搜索
                    if (bleState == 1 ) {
                        // Only names containing "BP" are kept; because the key is name plus ":"
                        // plus address, a device found again overwrites its own entry instead of
                        // duplicating it.
                        if (device.getName().contains("BP")) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("device", device);
                            map.put("name", device.getName());
                            map.put("mac", device.getAddress());
                            mScanDeviceLists.put(device.getName() + ":" + device.getAddress(), map);
                        }
                    } else if (bleState == 2) {
                        // 连接设备
                        if (device.getAddress().equals(deviceMac)) {
                            // Moving to state 3 at once stops later ACTION_FOUND events for the
                            // same address from starting a second connect thread.
                            bleState = 3;
                            // 如果找到需要查找的 停止蓝牙搜索 再连接
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    // 当找到指定的脉搏波设备时 停止扫描
                                    btAdapt.cancelDiscovery();
                                    try {
                                        // Waits three seconds after cancelling discovery before
                                        // the SDK starts; running on its own thread keeps this
                                        // wait out of onReceive.
                                        sleep(3 * 1000);
                                    } catch (InterruptedException pE) {
                                        pE.printStackTrace();
                                    }
                                    Log.e(TAG, "搜索到脉搏波设备");
                                    BleLog.e(TAG, "开始连接");
                                    // initSDK must come before startBTAffair, which opens the
                                    // service and sends all of its events to onBTMeasureListener.
                                    bluetoothManager.initSDK(); //初始化SDK
                                    bluetoothManager.startBTAffair(onBTMeasureListener);//开启蓝牙服务并且注必要的监听
                                }
                            }.start();

                        }
                    }
                }
            }
        }
    };

}
