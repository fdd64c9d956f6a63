/*
 * Puts this library's device interface over KongtangzhushouSDK. Scanning, connecting, closing and
 * stopping are all passed to the SDK instance fetched in the constructor. The only callback handed
 * over is the one given to onServicesDiscovered, and the GATT read, write and notify overrides do
 * nothing, so setDeviceMac and onServicesDiscovered must run before connectDevice for readings to
 * have a destination.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.melritix.a18369.aigodemo.KongtangzhushouSDK;

public class KongTangZhuShouGlucoseInfo extends DeviceInfo {

	/** 主服务的uuid*/
	private static final String MI_SERVICE_ID = "0000FEE7-0000-1000-8000-00805f9b34fb";

	/** 主服务的Write通道的uuid*/
	private static final String MI_SERVICE_WRITE_CHAR_ID = "0000FEC7-0000-1000-8000-00805f9b34fb";
	/** 主服务的read通道的uuid*/
	private static final String MI_SERVICE_READ_CHAR_ID = "0000FEC9-0000-1000-8000-00805f9b34fb";

	/** 主服务的indicate通道的uuid*/
	private static final String MI_SERVICE_INDICATE_CHAR_ID = "0000FEC8-0000-1000-8000-00805f9b34fb";
	private static final String MI_SERVICE_INDICATE_DES_ID = "00002902-0000-1000-8000-00805f9b34fb";

	private String deviceName = "BDE_WEIXIN";
	private String deviceMac = "";
	/**
	 * Fetched with the context in the constructor; every device operation in this class goes
	 * through it.
	 */
	private KongtangzhushouSDK kongtangzhushouSDK;

	protected String TAG1 = getClass().getSimpleName() + " 通知 ： ";

	private Handler handlerInMain = new Handler(Looper.getMainLooper());

	public KongTangZhuShouGlucoseInfo(Context context) {
		this(context, null);
	}

	public KongTangZhuShouGlucoseInfo(Context context, MMBluetooth mMBluetooth) {
		super(context, mMBluetooth);
		setDeviceName(deviceName);
		setDeviceMac(deviceMac);
		kongtangzhushouSDK = KongtangzhushouSDK.getKongtangzhushouSDK(context);
	}

	@Override
	public void closeBluetoothGatt() {
		kongtangzhushouSDK.closeBluetoothGatt();
	}

	@Override
	public void connectDevice(MMBleGattCallback callback, IScanCallback scanCallback) {
		Log.e(TAG, "connectDevice: " + deviceMac);
		// Only the MAC and the GATT callback are passed on, so setDevice or setDeviceMac must be
		// called first; scanCallback is not used.
		kongtangzhushouSDK.scanAndConnect(deviceMac,callback);
	}

	/**
	 * This override and the other GATT methods below are left empty, because device I/O is handled
	 * through the SDK calls instead.
	 */
	@Override
	public void enableIndicateOfCharacteristic(IDeviceCallback mIDeviceCallback) {

	}

	@Override
	public void enableNotificationOfCharacteristic(IDeviceCallback mIDeviceCallback) {

	}


	@Override
	public void enableNotificationOfDescriptor(IDeviceCallback mIDeviceCallback) {

	}

	@Override
	public void onServicesDiscovered(IDeviceCallback mIDeviceCallback) {
		this.mIDeviceCallback = mIDeviceCallback;
		// Handing the callback to the SDK gives it somewhere to report readings, since parse here
		// returns null.
		kongtangzhushouSDK.setIDeviceCallback(mIDeviceCallback);
	}

	@Override
	public String parse(int type, String data) {
		return null;
	}

	@Override
	public void readDataFromCharacteristic(IDeviceCallback mIDeviceCallback) {

	}

	@Override
	public void readDataFromDescriptor(IDeviceCallback mIDeviceCallback) {

	}

	@Override
	public void scanBluetooth(final IScanCallback iScanCallback, long timeoutMillis) {
		// timeoutMillis is not passed on, so how long the scan lasts is up to the SDK.
		kongtangzhushouSDK.scanAllDevice(iScanCallback);
	}


	@Override
	public void setDevice(String deviceName, String mac) {
		// super.setDevice runs first, and then the overridden setters update both the base class
		// and the local fields, keeping deviceMac current for connectDevice.
		super.setDevice(deviceName, mac);
		BleLog.e(TAG, "deviceName   " + deviceName);
		BleLog.e(TAG, "deviceMac  " + mac);
		setDeviceName(deviceName);
		setDeviceMac(mac);
	}

	@Override
	public void setDeviceMac(String mac) {
		super.setDeviceMac(mac);
		deviceMac = mac;
		Log.e(TAG, "setDeviceMac: "+deviceMac );
	}


	@Override
	public void setDeviceName(String deviceName) {
		super.setDeviceName(deviceName);
		this.deviceName = deviceName;
	}

	@Override
	public void stopScanBluetooth() {
		kongtangzhushouSDK.stopScanBluetooth();
	}

	@Override
	public void writeDataToCharacteristic(IDeviceCallback mIDeviceCallback, byte[] b) {

	}

	@Override
	public void writeDataToDescriptor(IDeviceCallback mIDeviceCallback, byte[] b) {

	}

}
