/*
 * Drives a wearable band through the BandService SDK instead of raw GATT, adapting it to the
 * DeviceInfo interface. The constructor and each scan or connect call try to initialise the SDK;
 * connectDevice then scans for up to timeoutMillis for the band whose name and MAC match,
 * connects, requests the band's password and, 8 seconds later on bandHandler, binds with a pin
 * taken from its serial number. After a successful bind it reports success to the stored
 * MMBleGattCallback and starts a live measurement and a step-data read, whose results go out as
 * JSON through the stored IDeviceCallback. The GATT-style overrides only store that callback, and
 * a scan without connect gathers matches into mScanDeviceLists for the IScanCallback.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.cysavia.band.model.BodyInfoBean;
import com.cysavia.band.model.ICTDeviceScanBean;
import com.cysavia.band.model.SportBean;
import com.cysavia.band.service.BandService;
import com.cysavia.band.service.IBandService;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一些维康手环SPO2H
 *
 */
public class YwkSPO2HSdkInfo extends DeviceInfo {
    private final String TAG = YwkSPO2HSdkInfo.class.getSimpleName();
    private String deviceName = "iCT";
    /**
     * Set only in connectDevice; the bind, connect and timeout paths all report through it.
     */
    private MMBleGattCallback callback;
    /**
     * Replaced by every GATT-style override; measurement and step results go to whichever callback
     * was stored last.
     */
    private IDeviceCallback mIDeviceCallback;
    private IScanCallback mIScanCallback;
    /**
     * Stays null until initBandSDK runs with Bluetooth enabled.
     */
    private BandService bandService = null;
    private String deviceMac = "";
    /**
     * A single instance, so removeCallbacks can cancel the timeout that scanYwkDevice posted.
     */
    private StopRunnable stopRunnable = new StopRunnable();
    private int bleState = 0;
    /**
     * Scan window used by connectDevice, in milliseconds.
     */
    private final long timeoutMillis = 10000;
    /**
     * Message what that bandHandler treats as a request to bind with the pin carried in msg.obj.
     */
    private final int BIND_DEVICE = 10000;
    /**
     * True during a connect scan until the target band is found; tells StopRunnable to report
     * failure instead of a scan list.
     */
    private boolean needNotifyFail = false;
    /**
     * Last values seen, kept between listener calls so each JSON carries the latest of both.
     */
    private double spO2 = 0;
    private double heartRate = 0;
    /**
     * Cleared only when the SDK reports validateCode 0, and set again on a failed validation so
     * later calls retry.
     */
    private boolean neeInitSdk = true;

    public YwkSPO2HSdkInfo(Context context) {
        this(context, null);
    }

    public YwkSPO2HSdkInfo(Context context, MMBluetooth mBluetooth) {
        super(context, mBluetooth);
        // Must be set before initBandSDK, which reads its application context.
        mContext = context;
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
        initBandSDK();
    }

    private Context mContext;
    /**
     * A no-argument Handler binds to the Looper of the thread building this object, so
     * construction needs a thread with a Looper; scan results, the timeout and the delayed bind
     * all run there one at a time.
     */
    public Handler bandHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //绑定
                case BIND_DEVICE:
                    // The pin that blConnect placed in the message.
                    String pinKey = (String) msg.obj;
                    bindDevice(pinKey);
                    break;
            }
        }
    };

    private void bindDevice(String pinKey) {
        try {
            bandService.sendWithPwdToBand(pinKey, new IBandService.PasswordAuthenticationListener() {

                @Override
                public void passwordAuthenticationState(int state) {
                    // State 0 means the pin was accepted: connect success and service discovery
                    // are reported with a null gatt, then data collection starts. Any other state,
                    // or an exception from the SDK call, reports a connect failure.
                    if (state == 0) {
                        BleLog.e(TAG, "passwordAuthenticationState绑定成功！");
                        callback.onConnectSuccess(null, 2);
                        callback.onServicesDiscovered(null, 3);
                        connectYwkDevice();
                    } else {
                        BleLog.e(TAG, "passwordAuthenticationState绑定失败！");
                        callback.onConnectFailure(null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onConnectFailure(null);
        }
    }

    /**连接绑定成功后，开始获取血氧数据
     *
     */
    private void connectYwkDevice() {
        bleState = 2;/*设置正在连接设备*/
        // The measurement and step requests sit in separate try blocks, so an exception while
        // starting one does not stop the other.
        try {
            /**
             * 实时测量血氧值
             */
            bandService.beginMeasuring((short) 7, 0, new IBandService.ICTBandMeasureListener() {
                @Override
                public void measureDatas(List<BodyInfoBean> measureDatas) {
                    // A JSON is sent per bean, not per batch: with both values at 0, a batch of id
                    // 2 = 97 then id 4 = 72 sends 97/0 and then 97/72. Beans with id 1 or any
                    // other id still send the current pair.
                    for (BodyInfoBean bean : measureDatas) {
                        if (bean.getBodyParID() == 1) {

                        } else if (bean.getBodyParID() == 2) {
                            spO2 = bean.getBodyParValues();
                        } else if (bean.getBodyParID() == 4) {
                            heartRate = bean.getBodyParValues();
                        }

                        JSONObject json = new JSONObject();
                        try {
                            json.put("deviceType", 9);
                            json.put("spO2", spO2);
                            json.put("heartRate", heartRate);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        BleLog.e(TAG, "spO2============" + bean.getBodyParID());
                        if (mIDeviceCallback != null) {
                            mIDeviceCallback.onParseCallback(0, json.toString(), true);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            /**
             * 获取手环最新的记步数据
             */
            bandService.getSportsData(new IBandService.ICTBandSportListener() {

                @Override
                public void receiveSportData(SportBean sportData) {
                    // A null result is only logged; nothing is sent to the callback.
                    if (sportData == null) {
                        BleLog.e(TAG, "读取运动数据失败");
                    } else {
                        JSONObject json = new JSONObject();
                        try {
                            // Step data goes out as deviceType 1, apart from the deviceType 9 SpO2
                            // messages.
                            json.put("deviceType", 1);
                            json.put("step", sportData.getCrtSteps());
                            json.put("calorie", sportData.getCalorie());
                            json.put("dist", sportData.getDistance());
                            mIDeviceCallback.onParseCallback(0, json.toString(), true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        BleLog.e(TAG, "步数——" + sportData.getCrtSteps()
                                + "\n距离——" + sportData.getDistance()
                                + "\n卡路里——" + sportData.getCalorie());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 初始化
     */
    private void initBandSDK() {
        // Runs only while the SDK is not yet validated and Bluetooth is on. Otherwise bandService
        // keeps its current value, which may be null.
        if (neeInitSdk && mBluetooth != null && mBluetooth.isEnabled()) {
            bandService = BandService.getInstance();
            //开启SDK调试。
            bandService.setDEBUG(true);
            /*在使用SDK的其他接口前需要调用一次*/
            try {
                // Validation answers asynchronously through validateResult, so neeInitSdk stays
                // true until then and a call made meanwhile starts init again.
                BandService.getInstance()
                        .initWithVendorKey(mContext.getApplicationContext(),
                                "YOUR_VENDOR_KEY",
                                new IBandService.ICTBandListener() {
                                    @Override
                                    public void validateResult(int validateCode) {
                                        if (validateCode == 0) {
                                            BleLog.e(TAG, "初始化成功!", 1);
                                            neeInitSdk = false;
                                        } else {
                                            neeInitSdk = true;
                                            BleLog.e(TAG, "初始化失败!", 1);
                                        }
                                    }
                                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 搜索设备,手环设备
     *
     * @param needConnect 是否需要连接
     * @param time        时间
     */
    private void scanYwkDevice(final boolean needConnect, final long time) {
        // Starts equal to needConnect and is cleared only when the target band is found.
        needNotifyFail = needConnect;
        // Each scan starts from an empty list, so bands from an earlier scan are not reported
        // again.
        mScanDeviceLists.clear();
        bandHandler.sendEmptyMessage(1);
        // Cancelling the previous timeout and stopping any running scan first keeps an old
        // StopRunnable from firing into this scan.
        bandHandler.removeCallbacks(stopRunnable);
        stopScan();
        try {
            // The timeout is posted before scanning starts; when it fires, StopRunnable stops the
            // scan and reports.
            bandHandler.postDelayed(stopRunnable, time);
            /**
             * 搜索域内所有可用的手环
             */
            bandService.startScanWithICTBandType(new int[]{0}, new IBandService.DiscoveryICTBandListener() {
                @Override
                public void discoveryICTBand(final ICTDeviceScanBean deviceInfoScanBean) {
                    // Each discovery is handed to bandHandler so it runs on the same thread as
                    // StopRunnable and the bind message.
                    bandHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            String name = deviceInfoScanBean.getDeviceName();
                            if (TextUtils.isEmpty(name)) {
                                return;
                            }
                            // Case-insensitive substring match on deviceName, which setDevice may
                            // have replaced with the chosen band's own name.
                            if (name.toLowerCase().contains(deviceName.toLowerCase())) {
                                String mac = deviceInfoScanBean.getMacAddress();
                                if (needConnect) {
                                    BleLog.e(TAG, "deviceMac=============" + deviceMac);
                                    // Only an exact MAC match to deviceMac connects; other bands
                                    // with a matching name are ignored in connect mode.
                                    if (!TextUtils.isEmpty(mac) && mac.equals(deviceMac)) {
                                        needNotifyFail = false;
                                        bandHandler.removeCallbacks(stopRunnable);
                                        stopScan();
                                        String serialNumber = deviceInfoScanBean.getSerialNumber();
                                        // The pin is the last four characters of the trimmed
                                        // serial number, e.g. " AB123456 " gives index 8 and pin
                                        // "3456". A missing serial, or one of four characters or
                                        // fewer, reports a connect failure.
                                        int index = serialNumber == null ? 0 : serialNumber.trim().length();
                                        if (!TextUtils.isEmpty(serialNumber) && index > 4) {
                                            String pinKey = serialNumber.trim().substring(index - 4, index);
                                            blConnect(deviceInfoScanBean, pinKey);
                                        } else {
                                            callback.onConnectFailure(null);
                                        }
                                    }
                                } else {
                                    HashMap map = new HashMap<Object, Object>();
                                    map.put("device", deviceInfoScanBean);
                                    map.put("name", name);
                                    map.put("mac", deviceInfoScanBean.getMacAddress());
                                    // Keyed by "name:mac", so repeated sightings of one band
                                    // overwrite its entry, and the whole map goes to the scan
                                    // callback after each sighting.
                                    mScanDeviceLists.put(deviceInfoScanBean.getDeviceName() + ":" + deviceInfoScanBean.getMacAddress(), map);
                                    if (null != mIScanCallback) {
                                        mIScanCallback.onScanResult(mScanDeviceLists);
                                    }
                                }

                            }
                        }


                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param deviceInfoScanBean 要连接的手环
     * @param pinKey             本次连接要绑定的手环key
     */
    public void blConnect(ICTDeviceScanBean deviceInfoScanBean, final String pinKey) {
        try {
            bandService.connectICTBand(deviceInfoScanBean, new IBandService.ConnectedICTBandStateListener() {
                @Override
                public void connectedState(int connectCode) {
                    BleLog.e(TAG, "connectCode=====" + connectCode);
                    // Code 0 requests the band's password, and bindDevice then runs with the pin
                    // 8000 ms later on bandHandler. Other codes report a connect failure.
                    if (connectCode == 0) {
                        try {
                            //请求绑定密码
                            bandService.requestAuthenticationPwd();
                            Message msg = new Message();
                            msg.what = BIND_DEVICE;
                            msg.obj = pinKey;
                            bandHandler.sendMessageDelayed(msg, 8000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        BleLog.e(TAG, "获取pin码值失败");
                        callback.onConnectFailure(null);
                    }
                }
            });
        } catch (Exception e) {
            // An exception from connectICTBand itself reports the failure at once.
            e.printStackTrace();
            callback.onConnectFailure(null);
        }
    }

    /**
     *断开连接
     */
    public void blDisConnect() {

        try {
            bandService.disconnectICTBand();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setDevice(String name, String mac) {
        // Besides the base class, the local deviceName and deviceMac fields are updated, since
        // scanYwkDevice filters on them.
        super.setDevice(name, mac);
        BleLog.e(TAG, "deviceName   " + name);
        BleLog.e(TAG, "deviceMac  " + mac);
        setDeviceName(name);
        setDeviceMac(mac);
    }

    @Override
    public void setDeviceName(String deviceName) {
        super.setDeviceName(deviceName);
        // The local copy is what the scan filter reads; the constructor also routes through here.
        this.deviceName = deviceName;
    }

    @Override
    public void setDeviceMac(String deviceMac) {
        super.setDeviceMac(deviceMac);
        this.deviceMac = deviceMac;
    }

    @Override
    public void connectDevice(MMBleGattCallback callback, IScanCallback mIScanCallback) {
        //scanYwkDevice(时间)，在规定时间内配对
        this.callback = callback;
        this.mIScanCallback = mIScanCallback;
        // Both callbacks are stored before scanning because StopRunnable and bindDevice call back
        // through them. SDK init is retried in case validation has not succeeded yet.
        initBandSDK();
        scanYwkDevice(true, timeoutMillis);
    }

    @Override
    public void closeBluetoothGatt() {
        // The base class closes its GATT side, then the SDK connection to the band is dropped.
        super.closeBluetoothGatt();
        blDisConnect();
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback mIDeviceCallback) {
        // No GATT traffic happens here or in the similar overrides below; the callback is only
        // stored so SDK results reach it.
        this.mIDeviceCallback = mIDeviceCallback;
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback mIDeviceCallback) {
        this.mIDeviceCallback = mIDeviceCallback;
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback mIDeviceCallback) {
        this.mIDeviceCallback = mIDeviceCallback;
    }

    @Override
    public String parse(int uuidType, String value) {
        // Data arrives as JSON straight from the SDK listeners, so there is nothing to parse and
        // null is returned.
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
    public void scanBluetooth(IScanCallback mIScanCallback, long timeout) {
        //然后Scandevice，返回可用设备
        this.mIScanCallback = mIScanCallback;
        initBandSDK();
        // With needConnect false, results go to mIScanCallback on each match and once more when
        // the timeout ends.
        scanYwkDevice(false, timeout);
    }

    private class StopRunnable implements Runnable {
        @Override
        public void run() {
            // Stops the scan first, then either fails the pending connect or delivers the final
            // list.
            stopScan();
            if (needNotifyFail) {
                callback.onConnectFailure(null);
            } else {
                if (null != mIScanCallback) {
                    mIScanCallback.onScanResult(mScanDeviceLists);
                }
            }
        }
    }


    public void stopScan() {
        // bandService is null when SDK init never ran, so the SDK is not called then.
        if (bandService != null) {
            bandService.stopScanning();
        }
    }

    @Override
    public void stopScanBluetooth() {
        bleState = 0;
        BleLog.e(TAG, "stopScanBluetooth 1 ");
        // The pending StopRunnable is left in place, so its report still arrives when the scan
        // window ends.
        stopScan();
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback mIDeviceCallback, byte[] values) {
        // The bytes are not sent anywhere; only the callback is kept.
        this.mIDeviceCallback = mIDeviceCallback;
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback mIDeviceCallback, byte[] values) {
        this.mIDeviceCallback = mIDeviceCallback;
    }
}
