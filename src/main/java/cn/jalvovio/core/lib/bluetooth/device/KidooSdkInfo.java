/*
 * Reads a device purely from BLE advertisements and never opens a GATT connection. The mode
 * depends on deviceMac: when it is empty, scan results whose names pass checkName are collected
 * into mScanDeviceLists; when it is set, 62-byte advertisements from that address are turned into
 * a JSON reading for mIDeviceCallback. connectDevice starts a long scan and reports success at
 * once, and connectState turns true only when an advertisement from the target arrives. The GATT
 * read, write and notify overrides only store the callback.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;
import cn.jalvovio.core.lib.bluetooth.scan.PeriodScanCallback;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KidooSdkInfo extends DeviceInfo  {

	private final String TAG = KidooSdkInfo.class.getSimpleName();
	private String deviceName = "KIDOO";
	private String deviceMac = "";
	/**
	 * True from the first advertisement of the configured address onward; stopScanBluetooth,
	 * closeBluetoothGatt and an empty-MAC scan timeout clear it.
	 */
	private boolean connectState;
	private MMBleGattCallback callback;
	private IScanCallback mIScanCallback;
	/**
	 * Each of the two scan callbacks is created once and reused, so the scan timeout stays at the
	 * value from the first scanBluetooth call.
	 */
	private MyPeriodScanCallback scanPeriodScanCallback;
	private MyPeriodScanCallback connPeriodScanCallback;

	public KidooSdkInfo(Context context) {
		this(context, null);
	}

	public KidooSdkInfo(Context context, MMBluetooth mMBluetooth) {
		super(context, mMBluetooth);
		setDeviceName(deviceName);
		setDeviceMac(deviceMac);
	}

	@Override
	public void closeBluetoothGatt() {
		connectState = false;
		stopScanBluetooth();
		// closeBluetoothGatt stops both scans, the discovery scan through stopScanBluetooth and
		// then the connect scan, before reporting onConnectFailure.
		getBluetooth().stopScan(connPeriodScanCallback);
		if (callback != null) {
			callback.onConnectFailure(null);
		}
	}

	@Override
	public void connectDevice(MMBleGattCallback callback, IScanCallback scanCallback) {
		BleLog.e(TAG, "connectDevice bod ");
		this.callback = callback;
		mIScanCallback = scanCallback;
		MMBluetooth bluetooth = getBluetooth();		// 蓝牙适配器
		BleLog.e(TAG, "scanBluetooth");
		if (!isConnected()) { // 若未连接,开始扫描
			if (bluetooth != null) {
				mScanDeviceLists.clear();
				if (connPeriodScanCallback == null) {
					// 600 * 1000 ms is 600,000 ms, so the connect scan runs for ten minutes before
					// onScanTimeout.
					connPeriodScanCallback = new MyPeriodScanCallback(600 * 1000);
				}
				bluetooth.startLeScan(connPeriodScanCallback);
				// Success and services-discovered are reported as soon as the scan starts, before
				// any advertisement has been seen.
				callback.onConnectSuccess(null, 2);
				callback.onServicesDiscovered(null, 3);
			} else {
				BleLog.e("deviceName" + deviceNames.toString());
				BleLog.e("deviceMac" + deviceMac);
				if (callback != null) {
					callback.onConnectFailure(null);
				}
			}
		}
	}

	@Override
	public void enableNotificationOfCharacteristic(IDeviceCallback mIDeviceCallback) {
		// With no GATT link, each of these overrides only keeps the callback that onLeScan later
		// reports readings to.
		this.mIDeviceCallback = mIDeviceCallback;
	}

	@Override
	public void enableNotificationOfDescriptor(IDeviceCallback mIDeviceCallback) {
		this.mIDeviceCallback = mIDeviceCallback;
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
		// Returns null, because readings are parsed directly in onLeScan.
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
	public void scanBluetooth(final IScanCallback scanCallback
			, final long timeoutMillis) {
		mIScanCallback = scanCallback;
		MMBluetooth bluetooth = getBluetooth();		// 蓝牙适配器
		BleLog.e(TAG, "scanBluetooth");
		if (!isConnected()) { // 若未连接,开始扫描
			if (bluetooth != null) {
				mScanDeviceLists.clear();
				if (scanPeriodScanCallback == null) {
					scanPeriodScanCallback = new MyPeriodScanCallback(timeoutMillis);
				}
				bluetooth.startLeScan(scanPeriodScanCallback);
			} else {
				BleLog.e("deviceName" + deviceNames.toString());
				BleLog.e("deviceMac" + deviceMac);
				if (scanCallback != null) {
					// Without a Bluetooth object the map is delivered as it stands, without being
					// cleared first.
					scanCallback.onScanResult(mScanDeviceLists);
				}
			}
		}
	}

	@Override
	public void setDevice(String deviceName, String mac) {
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
	}


	@Override
	public void setDeviceName(String deviceName) {
		super.setDeviceName(deviceName);
		this.deviceName = deviceName;
	}

	@Override
	public void stopScanBluetooth() {
		BleLog.e(TAG, "stopScanBluetooth 1 ");
		connectState = false;
		// Stopping a scan also marks the device as not connected.
		getBluetooth().stopScan(scanPeriodScanCallback);
	}

	@Override
	public void writeDataToCharacteristic(IDeviceCallback mIDeviceCallback, byte[] b) {
		this.mIDeviceCallback = mIDeviceCallback;
	}

	@Override
	public void writeDataToDescriptor(IDeviceCallback mIDeviceCallback, byte[] b) {
		this.mIDeviceCallback = mIDeviceCallback;
	}

	private class MyPeriodScanCallback extends PeriodScanCallback {
		/**
		 * @param timeoutMillis 扫描时长
		 */
		public MyPeriodScanCallback(long timeoutMillis) {
			super(timeoutMillis);
			this.timeoutMillis = timeoutMillis;
		}

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String name = device.getName();
			String mac = device.getAddress();
			// With no MAC set, matching devices are collected for the scan result. With a MAC set,
			// that device's advertisements are parsed as readings.
			if (checkName(name)) {
				// Readings are parsed only while a MAC is set; an empty MAC means discovery mode.
				if (TextUtils.isEmpty(deviceMac)) {
					BleLog.d(TAG, "deviceName: " + name
							+ "  mac: " + mac);
					HashMap<String, Object> deviceMap = new HashMap<>();
					deviceMap.put("device", device);
					deviceMap.put("name", name);
					deviceMap.put("mac", mac);
					mScanDeviceLists.put(name + ":" + mac, deviceMap);
				} else if (deviceMac.equalsIgnoreCase(mac)) {
					//广播包解析
					connectState = true;
					// Only advertisements exactly 62 bytes long whose name starts with deviceName
					// are parsed; others from the same address only set connectState.
					if (scanRecord.length == 62) {
						if (name != null && name.startsWith(deviceName)) {
							// Byte 29 gives the whole part and byte 30 hundredths. For bytes 36
							// and 50 this gives 36.5, then 365, which formats as "36.5". Java
							// bytes are signed, and the int cast truncates, so 364.99 becomes 364.
							double tempf = scanRecord[30] * 0.01 + scanRecord[29];
							tempf = tempf * 10;
							JSONObject data = new JSONObject();
							int displayTemp = (int) tempf;
							// Results below 320 are raised to 320; for example 30.0 becomes 300
							// and then 320, which is sent as "32.0".
							if (displayTemp < 320) {
								displayTemp = 320;
							}
							DecimalFormat df = new DecimalFormat("0.0");//格式化小数，不足的补0
							String temperature = df.format(displayTemp / 10f);//返回的是String类型的
							try {
								data.put("deviceType", 5);
								data.put("temperature", temperature);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							BleLog.e(TAG, "tem=============== " + temperature);
							if (mIDeviceCallback != null) {
								// Uses type 0 and the flag true, like the other device handlers'
								// data callbacks.
								mIDeviceCallback.onParseCallback(0, data.toString(), true);
							}
							BleLog.d(TAG, "data.displayTemperature = " + tempf);
						}
					}
				}
			}
		}

		@Override
		public void onScanTimeout() {
			BleLog.d(TAG, deviceMac + " ：扫描时间结束，停止扫描... " + mIScanCallback);
			// In MAC mode a timeout always reports onConnectFailure, even if readings arrived, and
			// connectState is left as it was.
			if (TextUtils.isEmpty(deviceMac)) {
				connectState = false;
				if (mIScanCallback != null) {
					mIScanCallback.onScanResult(mScanDeviceLists);
				}
			} else {
				if (callback != null) {
					callback.onConnectFailure(null);
				}
			}
		}
	}

}
