/*
 * Reads a LinkTop thermometer without a GATT link. connectDevice starts an LtThermometerApi scan
 * and at once reports connection and service discovery to the caller's MMBleGattCallback. Each
 * scan result whose MAC equals deviceMac becomes a JSON temperature reading. That reading goes to
 * the IDeviceCallback most recently stored by the notification, read, write or
 * onServicesDiscovered overrides. scanStatus records whether a scan was started by connectDevice
 * (2) or stopped (0), and onScanEnd uses it to decide whether to hand mScanDeviceLists to the scan
 * callback; closeBluetoothGatt stops the scan and reports a connect failure.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;
import android.text.TextUtils;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.exception.ConnectException;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.linktop.bleutil.LtThermometerApi;
import com.linktop.bleutil.intf.OnScanLeDeviceCallback;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description LinkTop体温枪sdk
 */
public class LinkTopSdkInfo extends DeviceInfo {

    /**
     * Default name checked by connectDevice, which scans only when the name contains "LinkTC";
     * setDeviceName replaces it.
     */
    private String deviceName = "LinkTC";
    /**
     * Target MAC; it must not be null, because onScanResult calls equals on it, and while it is
     * empty connectDevice does not scan.
     */
    private String deviceMac = "";

    /**
     * Kept from connectDevice so closeBluetoothGatt can report the disconnect to the same caller.
     */
    private MMBleGattCallback callback;
    private IScanCallback mIScanCallback;

    /**
     * Shared instance from LtThermometerApi.getInstance, fetched once in the constructor; scan
     * start and stop both go through it.
     */
    private LtThermometerApi thermometerApi;

    // 连接状态
    private boolean connectState;

    // 0: 停止扫描 2: 连接时扫描
    private int scanStatus = 0;

    public LinkTopSdkInfo(Context pContext) {
        this(pContext, null);
    }

    public LinkTopSdkInfo(Context pContext, MMBluetooth pMMBluetooth) {
        super(pContext, pMMBluetooth);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
        thermometerApi = LtThermometerApi.getInstance(pContext);
    }

    //LinkTop的体温枪不需要连接 通过扫描获取体温数据
    OnScanLeDeviceCallback scanLeDeviceCallback = new OnScanLeDeviceCallback() {

        //扫描停止的回调
        public void onScanEnd() {
            // Runs when the SDK ends a scan; nothing is reported unless connectDevice supplied a
            // scan callback.
            BleLog.e(TAG, "onScanEnd " + mIScanCallback);
            if (mIScanCallback != null) {
                BleLog.e(TAG, "onScanEnd  1");
                BleLog.e(TAG, "onScanEnd  2");
                // A stopped scan (0) reports nothing; with no target MAC, or with status 1, the
                // collected mScanDeviceLists goes to the scan callback, and otherwise readings
                // have already gone out through onScanResult.
                if (scanStatus == 0) {
                    BleLog.e(TAG, "onScanEnd  3");
                } else if (TextUtils.isEmpty(deviceMac) || scanStatus == 1) {
                    BleLog.e(TAG, "onScanEnd  4");
                    mIScanCallback.onScanResult(mScanDeviceLists);
                } else {
                    BleLog.e(TAG, "onScanEnd  5");
                }
            }
        }

        //扫描结果的回调
        public void onScanResult(String modeType, String mac, int cTemp, int burstTime) {

            BleLog.e(TAG, "onScanResult " );
            // Only results that carry a mode type and come from the configured MAC are used; all
            // others are dropped silently.
            if (!TextUtils.isEmpty(modeType) && deviceMac.equals(mac)) {

                JSONObject result = new JSONObject();

                //体温低于32度按32度处理
                if (cTemp < 3200) {
                    // Readings arrive in hundredths of a degree, so 3200 is the 32-degree floor: a
                    // reading of 3100 becomes 3200 and is sent as "32.0".
                    cTemp = 3200;
                }
                // 保留一位小数
                DecimalFormat df = new DecimalFormat("0.0");
                // Divides by 100 and rounds to one decimal: 3657 gives 36.57 and the string
                // "36.6".
                String tem = df.format((cTemp / 100f));

                try {
                    // deviceType 5 tags the reading, and the temperature is stored as a string,
                    // not a number.
                    result.put("deviceType", 5);
                    result.put("temperature", tem);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                BleLog.e(TAG, "tem=============== " + tem);
                if (mIDeviceCallback != null) {
                    // parse returns null for this device, so this call is the only way readings
                    // reach the caller.
                    mIDeviceCallback.onParseCallback(0, result.toString(), true);
                }
            }
        }
    };

    /**
     * @param pMMBleGattCallback 连接回调
     * @param pIScanCallback     自定义扫描回调
     */
    @Override
    public void connectDevice(MMBleGattCallback pMMBleGattCallback,
                              IScanCallback pIScanCallback) {
        // Set before scanning so that onScanEnd treats this as a connect-time scan.
        scanStatus = 2;
        BleLog.e(TAG, "connectDevice bod ");
        this.callback = pMMBleGattCallback;
        this.mIScanCallback = pIScanCallback;
        // Without a MAC, or with a name lacking "LinkTC", nothing happens and no callback fires.
        if ((!TextUtils.isEmpty(deviceMac)) && deviceName.contains("LinkTC")) {
            thermometerApi.scanTemperature(scanLeDeviceCallback);
            connectState = true;
            // No link exists: success and service discovery (states 2 and 3) are reported as soon
            // as the scan starts, so isConnected is true even with no device in range.
            pMMBleGattCallback.onConnectSuccess(null, 2);
            pMMBleGattCallback.onServicesDiscovered(null, 3);
        }
    }


    @Override
    public String parse(int pType, String pDataFromDevice) {
        return null;
    }

    @Override
    public void closeBluetoothGatt() {
        // Besides stopping the scan, this reports onConnectFailure with ConnectException(null, 0),
        // so a deliberate close looks like a failed connection to that callback.
        if (thermometerApi != null) {
            thermometerApi.stopScanLeDevice();
            connectState = false;
            if (this.callback != null) {
                this.callback.onConnectFailure(new ConnectException(null, 0));
            }
        }
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback pIDeviceCallback) {
        // Like the other notification, read, write and onServicesDiscovered overrides, this only
        // stores the callback; readings are pushed from the scan callback.
        mIDeviceCallback = pIDeviceCallback;
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback pIDeviceCallback) {
        mIDeviceCallback = pIDeviceCallback;
    }

    /**
     * 是否已连接
     */
    @Override
    public boolean isConnected() {
        return connectState;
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
    public void setDevice(String pDeviceName, String pDeviceMac) {
        // Updates the base class first, then the local copies that connectDevice and onScanResult
        // read.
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
        // Resets scanStatus before stopping, so any later onScanEnd reports nothing.
        scanStatus = 0;
        BleLog.e(TAG, "stopScanBluetooth 1 ");
        if (thermometerApi != null) {
            thermometerApi.stopScanLeDevice();
        }
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback pIDeviceCallback, byte[] pData) {
        mIDeviceCallback = pIDeviceCallback;
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback pIDeviceCallback, byte[] pData) {
        mIDeviceCallback = pIDeviceCallback;
    }
}
