/*
 * Holds one shared Bluetooth LE controller that turns a numeric device type into a per-model
 * handler and drives scanning, connecting and GATT reads and writes through that handler. Each
 * result or state change is republished to Observers as a HashMap whose "what" key holds one of
 * the WHAT_INT codes. Three pieces of state are shared: deviceInfo (the current handler, null
 * after disConnected), bleState (the adapter state plus any request waiting for the adapter) and
 * the static connectStatus (the last reported code). initBleManager, or init followed by
 * initDevice, must run first because it sets context and mBluetooth. The adapter broadcast
 * receiver replays a deferred connect or scan once Bluetooth turns on, and exit disconnects and
 * unregisters it.
 */
package cn.jalvovio.core.lib.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.jalvovio.core.lib.bluetooth.bean.DeviceBean;
import cn.jalvovio.core.lib.bluetooth.bean.PersonBean;
import cn.jalvovio.core.lib.bluetooth.device.AgioSportInfo;
import cn.jalvovio.core.lib.bluetooth.device.AgioThermometerInfo;
import cn.jalvovio.core.lib.bluetooth.device.BJGlucoseInfo;
import cn.jalvovio.core.lib.bluetooth.device.BP37SdkInfo;
import cn.jalvovio.core.lib.bluetooth.device.BaolaiteBPInfo;
import cn.jalvovio.core.lib.bluetooth.device.BaolaiteInfo;
import cn.jalvovio.core.lib.bluetooth.device.BaolaiteSPO2HInfo;
import cn.jalvovio.core.lib.bluetooth.device.BioLandBGInfo;
import cn.jalvovio.core.lib.bluetooth.device.BioLandBPInfoNew;
import cn.jalvovio.core.lib.bluetooth.device.BiolandA666GBPInfo;
import cn.jalvovio.core.lib.bluetooth.device.BodyMiniScaleInfo;
import cn.jalvovio.core.lib.bluetooth.device.BriririoThermometerSdkInfo;
import cn.jalvovio.core.lib.bluetooth.device.BriririoWeightSdkInfo;
import cn.jalvovio.core.lib.bluetooth.device.CarenovoGlucoseInfo;
import cn.jalvovio.core.lib.bluetooth.device.DeviceInfo;
import cn.jalvovio.core.lib.bluetooth.device.DiebetesPlusSdkInfo;
import cn.jalvovio.core.lib.bluetooth.device.GuangjuThermometerInfo;
import cn.jalvovio.core.lib.bluetooth.device.HanYouThermometerInfo;
import cn.jalvovio.core.lib.bluetooth.device.HeKeSportInfo;
import cn.jalvovio.core.lib.bluetooth.device.IcomonInfo;
import cn.jalvovio.core.lib.bluetooth.device.KKBPInfo;
import cn.jalvovio.core.lib.bluetooth.device.KangTaiSPO2HSdkInfo;
import cn.jalvovio.core.lib.bluetooth.device.KangTaiSdkInfoNew;
import cn.jalvovio.core.lib.bluetooth.device.KidooSdkInfo;
import cn.jalvovio.core.lib.bluetooth.device.KongTangZhuShouGlucoseInfo;
import cn.jalvovio.core.lib.bluetooth.device.FenvetixMeSdkInfo;
import cn.jalvovio.core.lib.bluetooth.device.LeYuThermometerInfo;
import cn.jalvovio.core.lib.bluetooth.device.LeYuThermometerInfo2;
import cn.jalvovio.core.lib.bluetooth.device.LinkTopSdkInfo;
import cn.jalvovio.core.lib.bluetooth.device.MIOSdkInfo;
import cn.jalvovio.core.lib.bluetooth.device.MOSdkInfo;
import cn.jalvovio.core.lib.bluetooth.device.MaiBoBoSdkInfo;
import cn.jalvovio.core.lib.bluetooth.device.MiScaleInfo;
import cn.jalvovio.core.lib.bluetooth.device.MuMuBPInfo;
import cn.jalvovio.core.lib.bluetooth.device.MyBodydkInfo;
import cn.jalvovio.core.lib.bluetooth.device.SanNuoGlucoseInfo;
import cn.jalvovio.core.lib.bluetooth.device.TTSHSdkInfo1;
import cn.jalvovio.core.lib.bluetooth.device.TTSHSdkInfo2;
import cn.jalvovio.core.lib.bluetooth.device.UbuntaSdkInfo;
import cn.jalvovio.core.lib.bluetooth.device.WoQiShouHuanSdkInfo;
import cn.jalvovio.core.lib.bluetooth.device.XiMengBPInfo;
import cn.jalvovio.core.lib.bluetooth.device.YOLSdkInfo;
import cn.jalvovio.core.lib.bluetooth.device.YiAanGlucoseInfo;
import cn.jalvovio.core.lib.bluetooth.device.YiAanlBPInfo;
import cn.jalvovio.core.lib.bluetooth.device.YuWellBPInfo;
import cn.jalvovio.core.lib.bluetooth.device.YuwellGlucoseInfo;
import cn.jalvovio.core.lib.bluetooth.device.YwkSPO2HSdkInfo;
import cn.jalvovio.core.lib.bluetooth.exception.BleException;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class BleManager extends Observable implements IDeviceCallback {

    /**
     * Instance tag used for every BleLog call in this class.
     */
    public final String TAG = getClass().getName();
    /**
     * Static and set only by init and initBleManager. getDeviceInfo hands it to each new handler,
     * so a handler is only fully wired after one of those has run.
     */
    private static MMBluetooth mBluetooth;
    /**
     * The single instance returned by getInstance.
     */
    private static BleManager bleManager;
    /**
     * The handler for the current deviceType. It is null before initialisation and after
     * disConnected, and again when the type name has no mapping. Every public operation checks it
     * for null, so calls made without a handler do nothing and return null or false.
     */
    private DeviceInfo deviceInfo;
    /**
     * One PersonBean is reused for the life of the manager. setUserData changes it in place, and
     * each handler created later receives this same object.
     */
    private PersonBean personBean = new PersonBean();
    /**
     * Set by init and initBleManager. checkBLE reads it, so scanBluetooth and initDevice require
     * one of those to have run first.
     */
    private Context context;
    /**
     * Type of the handler in deviceInfo. The init methods compare it with the requested type to
     * decide whether to rebuild the handler. It is 0 until the first successful init.
     */
    private int deviceType;

    /**
     * Stays 0 until an init method runs. After that it holds BLE_STATE_ON (1), BLE_STATE_OFF (2),
     * or a pending request, either BLUETOOTH_DISCONNECT (3) or BLUETOOTH_SCAN (4).
     */
    private int bleState = 0;
    /**
     * Besides the adapter values, every notify path overwrites this field with its own code, so
     * after a data packet it is 6 and after a link change it is 5. checkDeviceConnect returns it
     * unchanged.
     */
    private static int connectStatus = -2; // -2没有连接过，-1蓝牙未打开，0蓝牙打开，其余为最近一次回调的消息类型
    /**
     * Guards registerReceiver and unRegisterReceiver, because Android throws
     * IllegalArgumentException when a receiver that is not registered is unregistered.
     */
    private boolean receiverRegistered = false;

    /**
     * Keeps bleState and connectStatus in step with the adapter, and tears down the device
     * handler when the link or the adapter goes away.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action string is compared with equals on the intent's value, so only the four
            // actions added in registerReceiver are expected here.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The default ERROR value matches no case below, so a missing extra is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    //蓝牙关闭
                    case BluetoothAdapter.STATE_OFF:
                        // The value set here does not last. bluetoothStateCallback, called below,
                        // overwrites connectStatus with 7, so after STATE_OFF checkDeviceConnect
                        // reports 7 rather than -1.
                        connectStatus = WHAT_INT_BLUETOOTH_OFF;
                        bleState = BLE_STATE_OFF;
                        BleLog.d(TAG, "STATE_OFF 手机蓝牙关闭");
                        // Closes the GATT connection and drops the handler. Any connect after the
                        // adapter returns needs a fresh init to rebuild deviceInfo.
                        disConnected();

                        bluetoothStateCallback(false);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        BleLog.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        // Tears the link down early while the adapter is still switching off.
                        // bleState only changes when STATE_OFF arrives.
                        disConnected();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // This call sets connectStatus to 7 before the next line sets it to 0. The
                        // order leaves 0 as the stored value after the adapter turns on.
                        bluetoothStateCallback(true);
                        connectStatus = WHAT_INT_BLUETOOTH_OPEN;
                        BleLog.d(TAG, "STATE_ON 手机蓝牙开启");
                        // Replays whatever was asked for while the adapter was off. Example: with
                        // the adapter off, initBleManager leaves bleState at 2, connectDevice then
                        // records 3, and this STATE_ON sets 1 and calls connectDevice again.
                        if (bleState == BLE_STATE_OFF) {
                            bleState = BLE_STATE_ON;
                        } else if (bleState == BLUETOOTH_DISCONNECT) {
                            // bleState must become BLE_STATE_ON before the call, because
                            // connectDevice only starts a connection when it sees that value.
                            // Otherwise it would just record the request again.
                            bleState = BLE_STATE_ON;
                            // Catches failures so that an exception from the replayed connect does
                            // not escape onReceive.
                            try {
                                connectDevice();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (bleState == BLUETOOTH_SCAN) {
                            // Set before the call for the same reason as the connect branch, since
                            // scanBluetooth only scans in BLE_STATE_ON.
                            bleState = BLE_STATE_ON;
                            try {
                                // Uses the timeout that was stored when the scan was first asked
                                // for while the adapter was off.
                                scanBluetooth(customOutTime);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        BleLog.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // The device extra of the intent is never compared with the handler's device, so
                // an ACL disconnect from any remote device triggers this branch. The 0 written
                // here is replaced by 5 inside connectStateCallback.
                connectStatus = WHAT_INT_BLUETOOTH_OPEN;
                connectStateCallback(false);
                disConnected();
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // Only notifies observers. The handler and bleState are left as they are.
                connectStateCallback(true);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
                // Handled like a disconnect, except that connectStatus is not first reset to 0.
                connectStateCallback(false);
                disConnected();
            }

        }
    };

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private BleManager() {

    }

    /**
     * Reports whether the device declares the FEATURE_BLUETOOTH_LE system feature. Every public
     * entry that starts work returns early when it is false.
     */
    private boolean checkBLE(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }

    //根据设备类型获取实例
    private DeviceInfo getDeviceInfo(String name) {
        // Maps a device name string from DeviceType's table to a handler. Each handler is built
        // with the current context and mBluetooth. The method writes the field as well as
        // returning it, so an unknown name leaves deviceInfo unchanged. Both init methods call
        // disConnected first, so in that case the result is null. A null name throws
        // NullPointerException at the first equals.
        BleLog.e(TAG, " getDeviceInfo " + name);
        if (name.equals("XIAOMI_WEIGHT")) {
            deviceInfo = new MiScaleInfo(context, mBluetooth);
        } else if (name.equals("AIGO")) {
            deviceInfo = new AgioSportInfo(context, mBluetooth);
        } else if (name.equals("WOLAI_WEIGHT") || name.equals("FG223LB")) {
            deviceInfo = new IcomonInfo(context, mBluetooth);
        } else if (name.equals("MYBODY")) {
            deviceInfo = new BodyMiniScaleInfo(context, mBluetooth);
        } else if (name.equals("MIO_LINK") || name.equals("MIO_FUSE") || name.equals("MIO_ALPHA2")) {
            deviceInfo = new MIOSdkInfo(context, mBluetooth);
        } else if (name.equals("UBUNTA")) {
            deviceInfo = new UbuntaSdkInfo(context, mBluetooth);
        } else if (name.equals("BAOLAITE_TIWENJI")) {
            deviceInfo = new BaolaiteInfo(context, mBluetooth);
        } else if (name.equals("BAOLAITE_BLOOD")) {
            deviceInfo = new BaolaiteBPInfo(context, mBluetooth);
        } else if (name.equals("YUWELL_BLOODGLUCOSE")) {
            deviceInfo = new YuwellGlucoseInfo(context, mBluetooth);
        } else if (name.equals("YUWELL_BP")) {
            deviceInfo = new YuWellBPInfo(context, mBluetooth);
        } else if (name.equals("MUMU_BP")) {
            deviceInfo = new MuMuBPInfo(context, mBluetooth);
        } else if (name.equals("BIOLAND_BGM")) {
            deviceInfo = new BioLandBGInfo(context, mBluetooth);
        } else if (name.equals("BIOLAND_BPM")) {
            deviceInfo = new BioLandBPInfoNew(context, mBluetooth);
        } else if (name.equals("SANNUO_BLOODGLUCOSE")) {
            deviceInfo = new SanNuoGlucoseInfo(context, mBluetooth);
        } else if (name.equals("MO_SCALE")) {
            deviceInfo = new MOSdkInfo(context, mBluetooth);
        } else if (name.equals("GJTX_BLUETOOTH")) {
            deviceInfo = new GuangjuThermometerInfo(context, mBluetooth);
        } else if (name.equals("HANYOU_BLUETOOTH")) {
            deviceInfo = new HanYouThermometerInfo(context, mBluetooth);
        } else if (name.equals("AIGO_TEMP")) {
            deviceInfo = new AgioThermometerInfo(context, mBluetooth);
        } else if (name.equals("HEKE_SPORT")) {
            deviceInfo = new HeKeSportInfo(context, mBluetooth);
        } else if (name.equals("LINK_TOP")) {
            deviceInfo = new LinkTopSdkInfo(context, mBluetooth);
        } else if (name.equals("WOQI_SPORT")) {
            deviceInfo = new WoQiShouHuanSdkInfo(context, mBluetooth);
        } else if (name.equals("KIDOO_TEMPERATURE")) {
            deviceInfo = new KidooSdkInfo(context, mBluetooth);
        } else if (name.equals("AIGO_BLOODGLUCOSE")) {
            deviceInfo = new KongTangZhuShouGlucoseInfo(context, mBluetooth);
        } else if (name.equals("THREESEVEN_BLUETOOTH")) {
            deviceInfo = new BP37SdkInfo(context, mBluetooth);
        } else if (name.equals("XIMENG_BLOODPRESS")) {
            deviceInfo = new XiMengBPInfo(context, mBluetooth);
        } else if (name.equalsIgnoreCase("KANGK_BLUETOOTH")) {
            deviceInfo = new KKBPInfo(context, mBluetooth);
        } else if (name.equals("CARENOVO_BLOODGLUCOSE")) {
            deviceInfo = new CarenovoGlucoseInfo(context, mBluetooth);
        } else if (name.equals("MAIBOBO_BLOODGLUCOSE")) {
            deviceInfo = new MaiBoBoSdkInfo(context, mBluetooth);
        } else if (name.equals("KANGTAI_BLOODPRESS")) {
            deviceInfo = new KangTaiSdkInfoNew(context, mBluetooth);
        } else if (name.equals("TANGPLUS_CODE")) {
            deviceInfo = new DiebetesPlusSdkInfo(context, mBluetooth);
        } else if (name.equals("BAIJIE_BLOODGLUCOSE")) {
            deviceInfo = new BJGlucoseInfo(context, mBluetooth);
        } else if (name.equals("BIOLIGHT_OXIMETER")) {
            deviceInfo = new BaolaiteSPO2HInfo(context, mBluetooth);
        } else if (name.equals("FENVETIX_BAND")) {
            deviceInfo = new FenvetixMeSdkInfo(context, mBluetooth);
        } else if (name.equals("YIAN_BLUETOOTH_BLOODPRESS")) {
            deviceInfo = new YiAanlBPInfo(context, mBluetooth);
        } else if (name.equals("YIAN_BLUETOOTH_BLOODGLUCOSE")) {
            deviceInfo = new YiAanGlucoseInfo(context, mBluetooth);
        } else if (name.equals("LEYU_CHILD_THERMOMETER")) {
            deviceInfo = new LeYuThermometerInfo(context, mBluetooth);
        } else if (name.equals("KANGTAI_OXIMETER")) {
            deviceInfo = new KangTaiSPO2HSdkInfo(context, mBluetooth);
        } else if (name.equals("SHUQITONG_OXIMETER_BLUETOOTH")) {//指夹式血氧仪
            deviceInfo = new YwkSPO2HSdkInfo(context, mBluetooth);
        } else if (name.equals("TONGFANG_SCALE_BLUETOOTH")) {
            deviceInfo = new MyBodydkInfo(context, mBluetooth);
        } else if (name.equals("YUNKANGBAO_SCALE_BLUETOOTH")) {
            deviceInfo = new YOLSdkInfo(context, mBluetooth);
        } else if (name.equals("BOGUAN_THERMOMETER_BLUETOOTH")) {
            deviceInfo = new BriririoThermometerSdkInfo(context, mBluetooth);
        } else if (name.equals("BOGUAN_SCALE_BLUETOOTH")) {
            deviceInfo = new BriririoWeightSdkInfo(context, mBluetooth);
        } else if (name.equals("AIAOLE_A666B_BLUETOOTH")) {
            deviceInfo = new BiolandA666GBPInfo(context, mBluetooth);
        } else if (name.equals("LEYU2_THERMOMETER_BLUETOOTH")) {
            deviceInfo = new LeYuThermometerInfo2(context, mBluetooth);
        } else if (name.equals("JINGHONG_FILO1")) {
            deviceInfo = new TTSHSdkInfo1(context, mBluetooth);
        } else if (name.equals("JINGHONG_FILO2")) {
            deviceInfo = new TTSHSdkInfo2(context, mBluetooth);
        }
        // Returns the field itself, which is why callers can also assign the result to deviceInfo.
        return deviceInfo;
    }

    /**
     * Creates the instance on the first call. Later calls return the same object, so all fields
     * here are shared by every caller in the process.
     */
    public static BleManager getInstance() {
        if (bleManager == null) {
            bleManager = new BleManager();
        }
        return bleManager;
    }


    /**
     * setChanged is required, because Observable.notifyObservers does nothing unless the changed
     * flag is set. Observers run synchronously on the calling thread, which may be the broadcast
     * thread or a GATT callback thread.
     */
    private void notifyObs(int what, HashMap<String, Object> data) {
        setChanged();
        // Copies the caller's map so that the caller's map is not modified. Putting "what" after
        // putAll means the code wins over any "what" key already present in data.
        HashMap<String, Object> objectHashMap = new HashMap<String, Object>();
        objectHashMap.putAll(data);
        objectHashMap.put("what", what);
        notifyObservers(objectHashMap);
    }

    private void registerReceiver() {
        // Logged on every call, including calls where the receiver is already registered and
        // nothing else happens.
        BleLog.e(TAG, "注册蓝牙广播接收器");
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // Registered on the application context, so the receiver does not depend on the
            // lifetime of the Activity or Context passed to init.
            context.getApplicationContext().registerReceiver(broadcastReceiver, filter);
            receiverRegistered = true;
        }

    }

    private void unRegisterReceiver() {
        if (receiverRegistered) {
            // Uses the application context, matching registerReceiver. Unregistering through a
            // different context would not find the receiver.
            context.getApplicationContext().unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }
    }


    //********************************************************************************************************************
    //****************************初始化接口****************************************************
    //********************************************************************************************************************
    //兼容老版本
    @Deprecated
    public int initDevice(int deviceType) {
        // Returns 0 without BLE support, -1 for an unknown type or an unmapped name, and the raw
        // scan type for types other than 1 and 2. In that last case the current handler is left in
        // place, unlike initBleManager. Example: calling it twice with the same type keeps the
        // existing handler and only re-sends personBean.
        int scanType = -1;
        if (!checkBLE(context)) {
            return 0;
        }

        DeviceBean deviceBean = DeviceType.getDevice(deviceType);
        if (deviceBean != null) {
            //只有扫描类型 1、2 走蓝牙流程
            if (deviceBean.getScanType() != 1 && deviceBean.getScanType() != 2) {
                return deviceBean.getScanType();
            }

            BleLog.e(TAG, " initDevice " + deviceBean.getName() + " " + deviceType);
            if (this.deviceType != deviceType || deviceInfo == null) {
                // Closes the previous handler's GATT connection before it is replaced. Without
                // this the old connection would stay open with no reference to close it.
                disConnected();
                deviceInfo = getDeviceInfo(deviceBean.getName());
                this.deviceType = deviceType;
            }
            if (deviceInfo != null) {
                // Gives a new or reused handler the latest user profile before any scan or
                // connect.
                deviceInfo.setUserData(personBean);
                scanType = deviceBean.getScanType();
            }
        }
        return scanType;
    }

    //兼容老版本
    @Deprecated
    public boolean init(Activity activity) {
        boolean result = false;
        // The Activity is kept as context and also serves as the context for the enable request.
        context = activity;
        if (checkBLE(activity)) {
            // Takes the MMBluetooth instance from the application context and registers the
            // receiver before checking the adapter, so that a later STATE_ON broadcast is seen.
            mBluetooth = MMBluetooth.getInstance(activity.getApplicationContext());
            registerReceiver();
            if (mBluetooth.isEnabled()) {
                bleState = BLE_STATE_ON;
                connectStatus = WHAT_INT_BLUETOOTH_OPEN;
            } else {
                bleState = BLE_STATE_OFF;
                connectStatus = WHAT_INT_BLUETOOTH_OFF;
                // When the adapter is off, asks MMBluetooth to enable it with request code 1.
                // bleState stays 2 until the receiver sees STATE_ON.
                mBluetooth.enableBluetoothIfDisabled(activity, 1);
            }
            BleLog.e(TAG, " init ");
            result = true;
        }
        return result;
    }

    /**
     * Returns 0 when BLE is unsupported, -1 for an unknown type or a name with no handler, and
     * otherwise the device's scan type. Only types 1 and 2 register the receiver and build a
     * handler.
     */
    public int initBleManager(Context cxt, int deviceType) {
        int scanType = 0;
        context = cxt;
        if (!checkBLE(cxt)) {
            return scanType;
        }

        DeviceBean deviceBean = DeviceType.getDevice(deviceType);
        if (deviceBean == null) {
            return -1;
        }

        //只有扫描类型 1、2 走蓝牙流程
        if (deviceBean.getScanType() != 1 && deviceBean.getScanType() != 2) {
            // For non-Bluetooth scan types, detaches the old handler's listener and closes it, so
            // that an earlier device stops reporting. The receiver stays registered if it already
            // was.
            if (deviceInfo != null) {
                deviceInfo.deleteConnectListener();
            }
            disConnected();
            return deviceBean.getScanType();
        }

        // Registered before mBluetooth is checked, so the STATE_ON that follows
        // enableBluetoothIfDisabled reaches the receiver and updates bleState.
        registerReceiver();
        mBluetooth = MMBluetooth.getInstance(cxt.getApplicationContext());
        if (mBluetooth.isEnabled()) {
            bleState = BLE_STATE_ON;
            connectStatus = WHAT_INT_BLUETOOTH_OPEN;
        } else {
            bleState = BLE_STATE_OFF;
            connectStatus = WHAT_INT_BLUETOOTH_OFF;
            mBluetooth.enableBluetoothIfDisabled(cxt, 1);
        }

        // Rebuilds the handler only when none exists or the type changed. Example: switching from
        // type 5 to type 7 detaches and closes the type 5 handler, then builds the one mapped for
        // type 7.
        if (deviceInfo == null || this.deviceType != deviceType) {
            if (deviceInfo != null) {
                deviceInfo.deleteConnectListener();
            }
            disConnected();
            deviceInfo = getDeviceInfo(deviceBean.getName());
            this.deviceType = deviceType;
        }
        // Only reached with a null handler when the type's name has no branch in getDeviceInfo.
        if (deviceInfo == null) {
            return -1;
        }
        deviceInfo.setUserData(personBean);
        scanType = deviceBean.getScanType();

        return scanType;
    }


    /**
     * Example: after a successful connect for type 12, checkDeviceConnect(12) returns 1, or 2 once
     * services are found, while any other type returns -2.
     */
    public int checkDeviceConnect(int deviceType) {
        if (this.deviceType == deviceType) {
            return connectStatus;
        }
        return -2;
    }


    //********************************************************************************************************************
    //****************************蓝牙扫描接口****************************************************
    //********************************************************************************************************************

    public boolean scanBluetooth() {
        // Defaults to a ten-second scan timeout.
        return scanBluetooth(10 * 1000);
    }

    /**
     * bleState states. 3 and 4 mean Bluetooth was off when a connect or a scan was asked for, and
     * the receiver replays that request on STATE_ON.
     */
    private final int BLE_STATE_ON = 1;
    private final int BLE_STATE_OFF = 2;
    private final int BLUETOOTH_DISCONNECT = 3;
    private final int BLUETOOTH_SCAN = 4;
    /**
     * Gate for the first-result callbacks. 1 lets the next onScanResult through, and the first
     * accepted result sets it to 0. scanBluetooth reopens it and stopScanBluetooth closes it.
     */
    private int scanStatus = 1;
    /**
     * Remembered so that a scan requested while the adapter is off can be replayed by the receiver
     * with the same timeout.
     */
    private long customOutTime = 10 * 1000;

    public boolean scanBluetooth(long outTime) {
        boolean result = false;
        // Reopened even when BLE is unsupported, so a connect started later can again deliver one
        // scan result.
        scanStatus = 1;
        if (checkBLE(context)) {
            customOutTime = outTime;
            BleLog.e(TAG, "connectDevice 2");
            // In BLE_STATE_OFF the scan is only recorded. In state 0 (no init yet) or 3 (pending
            // connect) nothing is started, and true is still returned.
            if (bleState == BLE_STATE_OFF) {
                //当蓝牙关闭，扫描时，记录当前状态
                bleState = BLUETOOTH_SCAN;
            } else if (bleState == BLE_STATE_ON) {
                if (deviceInfo != null) {
                    deviceInfo.scanBluetooth(new IScanCallback() {
                        @Override
                        public void onScanResult(HashMap scanResult) {
                            // Only the first onScanResult after a reset reaches observers as code
                            // 4. Later results are dropped until scanBluetooth runs again.
                            if (scanStatus == 1) {
                                scanStatus = 0;
                                BleLog.e(TAG, "onScanResult " + scanResult.toString());
                                HashMap<String, Object> data = new HashMap<String, Object>();
                                data.put("result", scanResult);
                                notifyObs(WHAT_INT_BLUETOOTH_SCAN, data);
                            }
                        }


                        @Override
                        public void onScanResultId(HashMap scanResult) {
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("result", scanResult);
                            notifyObs(WHAT_INT_BLUETOOTH_BIND, data);
                        }
                    }, outTime);
                }
            }
            // true only means BLE is supported, not that a scan was started.
            result = true;
        }
        return result;
    }

    public void stopScanBluetooth() {
        // Closing the gate first means results that arrive while the handler is stopping are not
        // forwarded.
        scanStatus = 0;
        if (deviceInfo != null) {
            deviceInfo.stopScanBluetooth();
        }
    }

    /**
     * Reports the handler's own connected flag and false when there is no handler. It returns the
     * same value as isDeviceConnected.
     */
    public boolean isBleConnected() {
        if (deviceInfo == null) {
            return false;
        }
        return deviceInfo.isConnected();
    }

    public boolean isDeviceConnected() {
        if (deviceInfo == null) {
            return false;
        }
        return deviceInfo.isConnected();
    }

    //********************************************************************************************************************
    //****************************蓝牙连接接口****************************************************
    //********************************************************************************************************************

    public void connectDevice(String macAdress) {
        // The address is stored only on an existing handler. With no handler the following
        // connectDevice does nothing as well.
        if (deviceInfo != null) {
            deviceInfo.setDeviceMac(macAdress);
        }
        connectDevice();
    }

    public void connectDevice() {
        // Without a handler the method only logs. A connect therefore requires an init that
        // produced a handler.
        BleLog.e(TAG, "尝试重连(deviceInfo)：" + deviceInfo);
        if (deviceInfo != null) {
            BleLog.e(TAG, "蓝牙状态：" + (bleState == BLE_STATE_OFF ? "未开启" : " 开启中，进行重连"));
            // When the adapter is off the request is recorded as 3 for the receiver to replay. In
            // states 0 and 4 the request is ignored, so a pending scan is not replaced by a
            // connect.
            if (bleState == BLE_STATE_OFF) {
                //当蓝牙关闭，连接时，记录当前状态
                bleState = BLUETOOTH_DISCONNECT;
            } else if (bleState == BLE_STATE_ON) {
                // Set to 10 before the attempt, so checkDeviceConnect reports that a connection is
                // in progress until a callback replaces it.
                connectStatus = WHAT_INT_BLUETOOTH_STARTCONNCET;
                deviceInfo.connectDevice(new MMBleGattCallback() {

                    @Override
                    public void onConnectFailure(BleException exception) {
                        BleLog.e(TAG, "onConnectFailure " + exception);
                        HashMap objectHashMap = new HashMap<String, Object>();
                        objectHashMap.put("BleException", exception);
                        // Observers are notified before connectStatus changes, so an observer that
                        // calls checkDeviceConnect inside update still sees the previous code. The
                        // same order holds in the two callbacks below.
                        notifyObs(WHAT_INT_BLUETOOTH_CONNECT_FAILURE, objectHashMap);
                        connectStatus = WHAT_INT_BLUETOOTH_CONNECT_FAILURE;
                    }

                    @Override
                    public void onConnectSuccess(BluetoothGatt gatt, int status) {
                        BleLog.e(TAG, "onConnectSuccess " + status);
                        HashMap objectHashMap = new HashMap<String, Object>();
                        objectHashMap.put("status", status);
                        notifyObs(WHAT_INT_BLUETOOTH_CONNECT_SUCCESS, objectHashMap);
                        connectStatus = WHAT_INT_BLUETOOTH_CONNECT_SUCCESS;
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        BleLog.e(TAG, "onServicesDiscovered " + status);
                        if (deviceInfo != null) {
                            // The handler receives this manager as its callback before observers
                            // hear code 2, so it can start its own reads or notifications first.
                            deviceInfo.onServicesDiscovered(BleManager.this);
                        }
                        HashMap objectHashMap = new HashMap<String, Object>();
                        objectHashMap.put("status", status);
                        notifyObs(WHAT_INT_BLUETOOTH_SERVICE_DISCOVERED, objectHashMap);
                        connectStatus = WHAT_INT_BLUETOOTH_SERVICE_DISCOVERED;
                    }
                }, new IScanCallback() {


                    @Override
                    public void onScanResult(HashMap scanResult) {
                        // Shares the scanStatus gate with scanBluetooth. connectDevice does not
                        // reopen it, so if a scan already delivered its result these callbacks are
                        // dropped.
                        if (scanStatus == 1) {
                            scanStatus = 0;
                            BleLog.e(TAG, "onScanResult " + scanResult.toString());
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("result", scanResult);
                            notifyObs(WHAT_INT_BLUETOOTH_SCAN, data);
                        }
                    }

                    @Override
                    public void onScanResultId(HashMap scanResult) {
                        // Unlike the scanBluetooth variant this is gated too. Only one of
                        // onScanResult and onScanResultId passes per reset.
                        if (scanStatus == 1) {
                            scanStatus = 0;
                            BleLog.e(TAG, "onScanResult " + scanResult.toString());
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("result", scanResult);
                            notifyObs(WHAT_INT_BLUETOOTH_BIND, data);
                        }
                    }
                });
            }

        }
    }


    public void enableNotificationOfCharacteristic() {
        if (deviceInfo != null) {
            // Passes this as the callback so that values the handler parses come back through
            // onParseCallback and reach observers as code 6.
            deviceInfo.enableNotificationOfCharacteristic(this);
        }

    }

    public void enableNotificationOfCharacteristic(String serviceUUID, String characteristicUUID) {
        if (deviceInfo != null) {
            // Same as the overload above, but the service and characteristic are named by the
            // caller instead of chosen by the handler.
            deviceInfo.enableNotificationOfCharacteristic(this, serviceUUID, characteristicUUID);
        }

    }

    public void enableNotificationOfDescriptor() {
        if (deviceInfo != null) {
            deviceInfo.enableNotificationOfDescriptor(this);
        }

    }

    public void enableNotificationOfDescriptor(String serviceUUID, String characteristicUUID, String descriptorUUID) {
        // Descriptor variant with explicit UUIDs. It does nothing without a handler.
        if (deviceInfo != null) {
            deviceInfo.enableNotificationOfDescriptor(this, serviceUUID, characteristicUUID, descriptorUUID);
        }

    }


    //设置用户信息
    public void setUserData(int sex, int height, String birthday, int age, int weight) {
        // Updates the shared profile in place. A handler created later gets these values through
        // the init methods even when none exists now.
        personBean.setSex(sex);
        personBean.setHeight(height);
        personBean.setBirthday(birthday);
        personBean.setAge(age);
        personBean.setWeight(weight);
        if (deviceInfo != null) {
            deviceInfo.setUserData(personBean);
        }
    }


    public final int WHAT_INT_BLUETOOTH_CONNECT_SUCCESS = 0x01;//蓝牙连接成功
    public final int WHAT_INT_BLUETOOTH_SERVICE_DISCOVERED = 0x02;//蓝牙连接成功,获得服务
    /**
     * Failure messages carry the exception under "BleException". Success and service messages
     * carry the GATT status under "status".
     */
    public final int WHAT_INT_BLUETOOTH_CONNECT_FAILURE = 0x03;
    /**
     * Sent only for the first onScanResult after the gate reopens. The found device data is under
     * "result".
     */
    public final int WHAT_INT_BLUETOOTH_SCAN = 0x04;
    /**
     * Link changes carry a boolean under "isConnected".
     */
    public final int WHAT_INT_BLUETOOTH_CONNECT_STATIC = 0x05;
    /**
     * Parsed data carries "UUID_TYPE", "dataValue" and "isValid".
     */
    public final int WHAT_INT_BLUETOOTH_DATA = 0x06;
    /**
     * Adapter changes carry a boolean under "isOpen".
     */
    public final int WHAT_INT_BLUETOOTH_OPEN_STATIC = 0x07;
    public final int WHAT_INT_BLUETOOTH_BIND = 0x08;//蓝牙扫描
    public final int WHAT_INT_BLUETOOTH_DEVICE_MSG = 0x09;//蓝牙设备提醒信息回调
    public final int WHAT_INT_BLUETOOTH_OFF = -0x01; //蓝牙关闭
    public final int WHAT_INT_BLUETOOTH_OPEN = 0x00; //蓝牙打开
    /**
     * 0xA is 10. It is stored in connectStatus only, and no notify uses it.
     */
    public final int WHAT_INT_BLUETOOTH_STARTCONNCET = 0xA; //开启连接设备

    @Override
    public void onParseCallback(int UUID_TYPE, String dataValue, boolean isValid) {
        // A null or empty dataValue is logged but not sent to observers, and connectStatus is left
        // unchanged.
        BleLog.e(TAG, "onParseCallback " + UUID_TYPE + "  " + dataValue + "  " + isValid);
        if (!TextUtils.isEmpty(dataValue)) {
            HashMap objectHashMap = new HashMap<String, Object>();
            objectHashMap.put("UUID_TYPE", UUID_TYPE);
            objectHashMap.put("dataValue", dataValue);
            objectHashMap.put("isValid", isValid);
            notifyObs(WHAT_INT_BLUETOOTH_DATA, objectHashMap);
            connectStatus = WHAT_INT_BLUETOOTH_DATA;
        }

    }

    @Override
    public void connectStateCallback(boolean isConnected) {
        // Reached both from handlers and from the broadcast receiver, so observers can get code 5
        // twice for one event.
        BleLog.e(TAG, "connectStateCallback " + isConnected);
        HashMap objectHashMap = new HashMap<String, Object>();
        objectHashMap.put("isConnected", isConnected);
        notifyObs(WHAT_INT_BLUETOOTH_CONNECT_STATIC, objectHashMap);
        connectStatus = WHAT_INT_BLUETOOTH_CONNECT_STATIC;
    }

    @Override
    public void bluetoothStateCallback(boolean isOpen) {
        // Called by the receiver on STATE_ON and STATE_OFF. The connectStatus it writes is
        // replaced right after STATE_ON but stays in place after STATE_OFF.
        BleLog.e(TAG, "bluetoothStateCallback " + isOpen);
        HashMap objectHashMap = new HashMap<String, Object>();
        objectHashMap.put("isOpen", isOpen);
        notifyObs(WHAT_INT_BLUETOOTH_OPEN_STATIC, objectHashMap);
        connectStatus = WHAT_INT_BLUETOOTH_OPEN_STATIC;
    }

    @Override
    public void deviceMsgCallBack(int warnCode, String warnValue) {
        // Device warnings go to observers as code 9 with "code" and "msg". Unlike the other
        // callbacks, this one leaves connectStatus alone.
        HashMap objectHashMap = new HashMap<String, Object>();
        objectHashMap.put("code", warnCode);
        objectHashMap.put("msg", warnValue);
        notifyObs(WHAT_INT_BLUETOOTH_DEVICE_MSG, objectHashMap);
    }


    public void readDataFromCharacteristic() {//主动触发读取数据
        // The read result returns asynchronously through onParseCallback, not as a return value.
        if (deviceInfo != null) {
            deviceInfo.readDataFromCharacteristic(this);
        }
    }

    public void readDataFromCharacteristic(String serviceUUID, String characteristicUUID) {
        if (deviceInfo != null) {
            // Explicit-UUID read that does nothing without a handler.
            deviceInfo.readDataFromCharacteristic(this, serviceUUID, characteristicUUID);
        }
    }

    public void readDataFromDescriptor() {
        if (deviceInfo != null) {
            deviceInfo.readDataFromDescriptor(this);
        }
    }

    public void readDataFromDescriptor(String serviceUUID, String characteristicUUID, String descriptorUUID) {
        // Descriptor read with explicit UUIDs. Results come back through this manager's callbacks.
        if (deviceInfo != null) {
            deviceInfo.readDataFromDescriptor(this, serviceUUID, characteristicUUID, descriptorUUID);
        }

    }

    public void writeDataToCharacteristic(String serviceUUID, String characteristicUUID, byte[] value) {
        if (deviceInfo != null) {
            // Writes the bytes to the named characteristic. Any reply is parsed by the handler and
            // reported through this manager.
            deviceInfo.writeDataToCharacteristic(this, serviceUUID, characteristicUUID, value);
        }

    }

    public void writeDataToCharacteristic(byte[] value) {
        if (deviceInfo != null) {
            // Lets the handler choose the characteristic for the write.
            deviceInfo.writeDataToCharacteristic(this, value);
        }
    }

    public void writeDataToDescriptor(String serviceUUID, String characteristicUUID, String descriptorUUID, byte[] value) {
        if (deviceInfo != null) {
            // Explicit descriptor write that does nothing without a handler.
            deviceInfo.writeDataToDescriptor(this, serviceUUID, characteristicUUID, descriptorUUID, value);
        }
    }

    public void writeDataToDescriptor(byte[] value) {
        if (deviceInfo != null) {
            // Lets the handler choose the descriptor for the write.
            deviceInfo.writeDataToDescriptor(this, value);
        }
    }


    public void exit() {
        // The handler is closed before the receiver is removed. The singleton survives, and a
        // later initBleManager registers the receiver again because the flag was reset.
        disConnected();
        unRegisterReceiver();
    }

    /**
     * A public overload that is not part of IDeviceCallback. It hands the signal strength to the
     * handler together with this manager, so the handler can report back through the callback
     * methods.
     */
    public void onParseCallback(int deviceRssi) {
        if (deviceInfo != null) {
            deviceInfo.onParseCallback(this, deviceRssi);
        }
    }

    public void disConnected() {//主动断开连接

        // Closes the GATT connection and drops the handler. Every later operation does nothing
        // until an init builds a new one, though deviceType keeps its old value.
        if (deviceInfo != null) {
            deviceInfo.closeBluetoothGatt();
            deviceInfo = null;
        }

    }

    public void setDevice(String deviceName, String macAdress) {
        // Sets both name and address on the current handler. Without a handler both values are
        // discarded.
        if (deviceInfo != null) {
            deviceInfo.setDeviceName(deviceName);
            deviceInfo.setDeviceMac(macAdress);
        }
    }

    public void setDeviceName(String deviceName) {
        if (deviceInfo != null) {
            deviceInfo.setDeviceName(deviceName);
        }
    }

    public void setDeviceMac(String macAdress) {
        if (deviceInfo != null) {
            deviceInfo.setDeviceMac(macAdress);
        }

    }

    public String getDeviceMac() {
        // Returns null when there is no handler.
        return deviceInfo == null ? null : deviceInfo.getDeviceMac();
    }

    public BluetoothDevice getBluetoothDevice() {
        // Returns null when there is no handler, otherwise the handler's stored BluetoothDevice.
        return deviceInfo == null ? null : deviceInfo.getBluetoothDevice();
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        // Ignored when there is no handler, so a device set before init is lost.
        if (deviceInfo != null) {
            deviceInfo.setBluetoothDevice(bluetoothDevice);
        }
    }


    public ArrayList<String> getDeviceName() {
        // Returns the handler's list of names, or null when there is no handler. It is a list even
        // though setDeviceName takes a single string.
        return deviceInfo == null ? null : deviceInfo.getDeviceName();
    }
}
