/*
 * Adapts the com.yc.pedometer wristband SDK to the DeviceInfo contract. It scans for devices whose
 * name contains the configured name, connects through BLEServiceOperate, and turns the SDK's step,
 * sleep and heart-rate results into JSON strings for the IDeviceCallback kept by the
 * characteristic and descriptor methods. SDK callbacks (OnResult, OnDataResult and the change
 * listeners) mostly post work to mainHandler, which chains the offline sync of steps, sleep and
 * rates and runs the database queries. connectDevice must follow setDevice or setDeviceMac,
 * because it connects to the stored MAC. It also resets the one-shot flags, so each connection
 * forwards at most one step JSON and one rate JSON.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.yc.pedometer.info.RateOneDayInfo;
import com.yc.pedometer.info.SleepTimeInfo;
import com.yc.pedometer.info.StepInfo;
import com.yc.pedometer.info.StepOneDayAllInfo;
import com.yc.pedometer.sdk.BLEServiceOperate;
import com.yc.pedometer.sdk.BluetoothLeService;
import com.yc.pedometer.sdk.DataProcessing;
import com.yc.pedometer.sdk.DeviceScanInterfacer;
import com.yc.pedometer.sdk.ICallback;
import com.yc.pedometer.sdk.OnServerCallbackListener;
import com.yc.pedometer.sdk.RateChangeListener;
import com.yc.pedometer.sdk.ServiceStatusCallback;
import com.yc.pedometer.sdk.SleepChangeListener;
import com.yc.pedometer.sdk.StepChangeListener;
import com.yc.pedometer.sdk.UTESQLOperate;
import com.yc.pedometer.sdk.WriteCommandToBLE;
import com.yc.pedometer.update.Updates;
import com.yc.pedometer.utils.CalendarUtils;
import com.yc.pedometer.utils.GlobalVariable;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TTSHSdkInfo2 extends DeviceInfo implements
		DeviceScanInterfacer, ICallback, OnServerCallbackListener,
		ServiceStatusCallback {

	private final String TAG = TTSHSdkInfo2.class.getSimpleName();
	private Context mContext;
	/**
	 * SDK singleton fetched in initSDK; it drives scanning, connect and disconnect, and supplies
	 * the BluetoothLeService.
	 */
	private BLEServiceOperate mBLEServiceOperate;
	// 模拟Key的命令
	private final String testKey1 = "00a4040008A000000333010101000003330101010000333010101000033301010100003330101010000033301010100333010101000033301010100003330101010000333010101000033301010100003330101010000333010101000033301010100003330101010000333010101000033301010100a4040008A0000003330101010000033301010100003330101010000333010101000033301010100000333010101003330101010000333010101000033301010100003330101010000333010101000033301010100003330101010000333010101000033301010100003330101010000333010101";

	/**
	 * Obtained in initConnect, or in OnServiceStatuslt when the service was not bound yet; until
	 * then it stays null, which the RSSI thread checks before each read.
	 */
	private BluetoothLeService mBluetoothLeService;
	private SharedPreferences sp;
	/**
	 * Editor on the settings preferences, made in initSDK; judgeNewDayWhenResume writes through it
	 * and may replace it with a fresh editor on the same file.
	 */
	private SharedPreferences.Editor editor;
	private WriteCommandToBLE mWriteCommand;
	/**
	 * Assigned in initConnect, so the handler cases and OnResult branches that use it expect
	 * connectDevice to have run first.
	 */
	private UTESQLOperate mySQLOperate;
	private DataProcessing mDataProcessing;
	private Updates mUpdates;

	/**
	 * Default name filter for scans until setDevice or setDeviceName replaces it; LeScanCallback
	 * keeps only devices whose name contains this text.
	 */
	private String deviceName = "MH28B";
	/**
	 * Empty until setDevice or setDeviceMac; both connectDevice and the status-39 reconnect in
	 * OnServiceStatuslt connect to this address.
	 */
	private String deviceMac = "";

	private int bleState = 0;
	/**
	 * Connection callback stored by connectDevice; OnResult reports service discovery and connect
	 * success through it, and DISCONNECT_MSG reports failure.
	 */
	private MMBleGattCallback callback;
	// Reads the RSSI once a second while a connection is up
	private Thread rssiThread;
	// mReceiver is registered from connectDevice until closeBluetoothGatt
	private boolean receiverRegistered = false;
	/**
	 * Totals sent in the step JSON; when a query or change yields nothing they keep their previous
	 * values, which are zero on a new object.
	 */
	private int mSteps = 0;
	private float mDistance = 0;
	private int mCalories = 0;

	/**
	 * Run and walk split filled from StepOneDayAllInfo; these are only logged and never put into
	 * the JSON.
	 */
	private int mRunSteps;
	private float mRunDistance;
	private int mRunCalories;
	private int mRunDurationTime;
	private int mWalkSteps;
	private float mWalkDistance;
	private int mWalkCalories;
	private int mWalkDurationTime;

	/**
	 * Receives every parsed JSON through onParseCallback; any of the characteristic or descriptor
	 * methods sets it, and each send is skipped while it is null.
	 */
	private IDeviceCallback mIDeviceCallback;
	private IScanCallback mIScanCallback;
	/**
	 * True from connectDevice until OnServiceStatuslt uses it for one repeated connect; initSDK
	 * and scanLeDevice clear it.
	 */
	private boolean isConnect = false;
	/**
	 * One-shot guards reset by connectDevice: the first step JSON, from either the history query
	 * or the live listener, sets stepDataSent and later ones are dropped, and rateDataSent works
	 * the same way for heart rate.
	 */
	private boolean stepDataSent = false;
	private boolean rateDataSent = false;

	// Handler消息
	private final int UPDATE_STEP_UI_MSG = 0;
	/**
	 * Message codes for mainHandler; the values must stay distinct because handleMessage switches
	 * on msg.what.
	 */
	private final int UPDATE_SLEEP_UI_MSG = 1;
	private final int UPDATE_SLEEP_HISTORY_MSG = 2;
	private final int DISCONNECT_MSG = 18;
	private final int CONNECTED_MSG = 19;
	private final int UPDATA_REAL_RATE_MSG = 20;
	private final int RATE_SYNC_FINISH_MSG = 21;
	private final int OPEN_CHANNEL_OK_MSG = 22;
	private final int CLOSE_CHANNEL_OK_MSG = 23;
	private final int TEST_CHANNEL_OK_MSG = 24;
	private final int OFFLINE_SWIM_SYNC_OK_MSG = 25;
	private final int UPDATA_REAL_BLOOD_PRESSURE_MSG = 29;
	private final int OFFLINE_BLOOD_PRESSURE_SYNC_OK_MSG = 30;
	private final int SERVER_CALL_BACK_OK_MSG = 31;
	/**
	 * Sent by judgeNewDayWhenResume when the day of year moved on by exactly one or wrapped to day
	 * 1.
	 */
	private static final int NEW_DAY_MSG = 3;// 新的一天

	public TTSHSdkInfo2(Context context) {
		this(context, null);
	}

	/**
	 * The context is stored before initSDK because initSDK reads preferences and the service
	 * singleton through it; the default name and empty MAC are also pushed to the base class.
	 */
	public TTSHSdkInfo2(Context context, MMBluetooth mmBluetooth) {
		super(context, mmBluetooth);
		this.mContext = context;
		setDeviceName(deviceName);
		setDeviceMac(deviceMac);

		initSDK();
	}

	@Override
	public void connectDevice(MMBleGattCallback callback,
			IScanCallback iScanCallback) {
		BleLog.e(TAG, "connextDevice deviceMac====" + deviceMac);
		this.callback = callback;
		this.mIScanCallback = iScanCallback;
		// The flags are reset and isConnect is set before initConnect registers the listeners, so
		// results from this connection are forwarded; isConnect also lets OnServiceStatuslt
		// connect once more on status 39.
		isConnect = true;
		stepDataSent = false;
		rateDataSent = false;
		initConnect();
		// The return value is only logged; connection success or failure arrives later through
		// OnResult and mainHandler.
		boolean res = mBLEServiceOperate.connect(deviceMac);
		BleLog.e(TAG, "===isConnect====" + res);
	}

	@Override
	public void closeBluetoothGatt() {
		super.closeBluetoothGatt();
		// Stops the RSSI reader and unregisters mReceiver before disconnecting; the flag check
		// prevents unregisterReceiver from throwing IllegalArgumentException when connectDevice
		// never ran or close is called twice.
		if (rssiThread != null) rssiThread.interrupt();
		if (receiverRegistered) {
			mContext.unregisterReceiver(mReceiver);
			receiverRegistered = false;
		}
		mBLEServiceOperate.disConnect();
	}

	@Override
	public void onServicesDiscovered(IDeviceCallback iDeviceCallback) {
		// Only records the callback; results arrive through the SDK listeners, not from any
		// request made here, and the other characteristic and descriptor methods below do the
		// same.
		this.mIDeviceCallback = iDeviceCallback;
	}

	@Override
	public void readDataFromCharacteristic(IDeviceCallback iDeviceCallback) {
		this.mIDeviceCallback = iDeviceCallback;
	}

	@Override
	public void writeDataToCharacteristic(IDeviceCallback iDeviceCallback,
			byte[] data) {
		// The data bytes are not written to the device; only the callback is kept.
		this.mIDeviceCallback = iDeviceCallback;
	}

	@Override
	public void enableNotificationOfCharacteristic(
			IDeviceCallback iDeviceCallback) {
		this.mIDeviceCallback = iDeviceCallback;
	}

	@Override
	public void readDataFromDescriptor(IDeviceCallback iDeviceCallback) {
		this.mIDeviceCallback = iDeviceCallback;
	}

	@Override
	public void writeDataToDescriptor(IDeviceCallback iDeviceCallback,
			byte[] data) {
		this.mIDeviceCallback = iDeviceCallback;
	}

	@Override
	public void enableNotificationOfDescriptor(IDeviceCallback iDeviceCallback) {
		this.mIDeviceCallback = iDeviceCallback;
	}

	@Override
	public String parse(int command, String value) {
		// Parsing is done inside the SDK listeners, so this always returns null.
		return null;
	}

	@Override
	public void setDevice(String deviceName, String deviceAddress) {
		// Updates the base first, then the local copies through the overridden setters, which call
		// the base setters a second time.
		super.setDevice(deviceName, deviceAddress);
		BleLog.e(TAG, "deviceName   " + deviceName);
		BleLog.e(TAG, "deviceMac  " + deviceAddress);
		setDeviceName(deviceName);
		setDeviceMac(deviceAddress);
	}

	@Override
	public void setDeviceName(String deviceName) {
		super.setDeviceName(deviceName);
		this.deviceName = deviceName;
	}

	@Override
	public void setDeviceMac(String deviceMac) {
		super.setDeviceMac(deviceMac);
		this.deviceMac = deviceMac;
	}

	@Override
	@TargetApi(18)
	public void scanBluetooth(IScanCallback iScanCallback, long timeout) {

		this.mIScanCallback = iScanCallback;
		// Clearing first means onScanResult reports only the devices seen during this scan.
		mScanDeviceLists.clear();
		scanLeDevice(true, timeout);
	}

	@Override
	public void stopScanBluetooth() {
		// Only resets bleState and logs; the timed stop queued by scanLeDevice still runs and
		// still delivers the list.
		bleState = 0;
		BleLog.e(TAG, "stopScanBluetooth 1 ");
	}

	/**
	 * 判断是否新的一天
	 */
	private void judgeNewDayWhenResume() {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(
				GlobalVariable.SettingSP, Context.MODE_PRIVATE);
		// Read before first_open_apk is set to false, so only the first call ever sees true, which
		// is the default when the key is missing.
		boolean isFirstOpen = sharedPreferences.getBoolean("first_open_apk",
				true);
		// Written through the editor field made in initSDK, which edits the same settings file as
		// sharedPreferences.
		editor.putBoolean("first_open_apk", false);
		editor.commit();
		// lastDay defaults to 0 when no day has been stored yet.
		int lastDay = sharedPreferences.getInt("last_day_number", 0);
		String lastCale = sharedPreferences.getString("last_day_calendar",
				"20101201");
		Calendar rightNow = Calendar.getInstance();
		// Days are compared only by DAY_OF_YEAR, a value from 1 to 366, against the stored number.
		int currentDay = rightNow.get(Calendar.DAY_OF_YEAR);
		String currentCalendar = CalendarUtils.getCalendar(0);
		// The first launch only records today as the baseline and does not touch the database.
		if (isFirstOpen) {
			editor = sharedPreferences.edit();
			editor.putInt("last_day_number", currentDay);
			editor.putString("last_day_calendar", currentCalendar);
			editor.commit();
		} else {
			if (currentDay != lastDay) {
				// Exactly one day later, or a wrap to day 1, counts as a new day: last 100 with
				// current 101 sends NEW_DAY_MSG, as does last 365 with current 1, while last 100
				// with current 103 takes the else branch, which stores the last day's steps under
				// lastCale and zeroes the hourly step counters.
				if (lastDay + 1 == currentDay || currentDay == 1) {
					mainHandler.sendEmptyMessage(NEW_DAY_MSG);
				} else {
					mySQLOperate.insertLastDayStepSQL(lastCale);
					mySQLOperate.querySleepInfo(CalendarUtils.getCalendar(0));// 在数据库里查询一次睡眠数据
					editor.putInt("unfinish_hour_step", 0);
					editor.putInt("unfinish_hour_value", 0);
					editor.putInt("last_hour_step", 0);
					editor.commit();
				}
				// Both branches then move the baseline to today, so the next call compares against
				// it.
				editor.putInt("last_day_number", currentDay);
				editor.putString("last_day_calendar", currentCalendar);
				editor.commit();
			} else {
				Log.d("b1offline", "currentDay == lastDay");
			}
		}
	}

	// 查询心率数据
	private void logRateOneDayInfo(String calendar) {
		// Goes through the SDK singleton rather than mySQLOperate; it logs the four rate figures
		// for the given day and does nothing when no row exists.
		RateOneDayInfo rateInfo = UTESQLOperate.getInstance(mContext)
				.queryRateOneDayMainInfo(calendar);
		if (rateInfo != null) {
			int currentRate = rateInfo.getCurrentRate();
			int lowestRate = rateInfo.getLowestRate();
			int averageRate = rateInfo.getVerageRate();
			int highestRate = rateInfo.getHighestRate();
			BleLog.e(TAG, "===mSwimInfo.getSwimTime()====" + currentRate);
			BleLog.e(TAG, "===mSwimInfo.averageValue()====" + averageRate);
			BleLog.e(TAG, "===mSwimInfo.highestValue()====" + highestRate);
			BleLog.e(TAG, "===mSwimInfo.lowestValue()====" + lowestRate);
		}
	}

	// 获取今天对应的日期
	private String getDate() {
		// Formats the current time in the default locale and time zone as eight digits, year then
		// month then day; the step and rate queries use it as their day key.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String dateFormat = sdf.format(date);
		BleLog.e(TAG, "格式化后的日期：" + dateFormat);
		return dateFormat;
	}

	private void getRateHistoryData() {
		// Shares rateDataSent with onRateChange, so whichever runs first after connectDevice sends
		// the only rate JSON for that connection.
		if (!rateDataSent) {
			rateDataSent = true;

			RateOneDayInfo rateOneDayInfo = mySQLOperate
					.queryRateOneDayMainInfo(getDate());
			BleLog.e(TAG, "rateOneDayInfo============：" + rateOneDayInfo);
			// Stays 0 when today has no row, and the JSON then reports HeartRate 0.
			int heartRate = 0;
			if (rateOneDayInfo != null) {
				// Only the average rate is sent; the other figures below are just logged.
				heartRate = rateOneDayInfo.getVerageRate();
				int rate = rateOneDayInfo.getRate();
				Log.d(TAG, "getRate =" + rate);
				int currentRate = rateOneDayInfo.getCurrentRate();
				Log.d(TAG, "getCurrentRate =" + currentRate);
				int highRate = rateOneDayInfo.getHighestRate();
				Log.d(TAG, "getHighestRate =" + highRate);
				int lowestRate = rateOneDayInfo.getLowestRate();
				Log.d(TAG, "getLowestRate =" + lowestRate);
				int averageRate = rateOneDayInfo.getVerageRate();
				Log.d(TAG, "getVerageRate =" + averageRate);
				String formatTime = rateOneDayInfo.getTime();
				Log.d(TAG, "getTime =" + formatTime);
			}

			Log.d(TAG, "getVerageRate =" + heartRate);
			// Shape is deviceType 8 plus HeartRate, the same as the live rate listener sends.
			JSONObject json = new JSONObject();
			try {
				json.put("deviceType", 8);// 返回平均心率
				json.put("HeartRate", heartRate);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (mIDeviceCallback != null)
				mIDeviceCallback.onParseCallback(0, json.toString(), true);
		}
	}

	private void getSleepHistoryData() {
		// Looks up three fixed calendar keys and logs figures only for the first one; nothing is
		// sent to mIDeviceCallback from here.
		SleepTimeInfo sleepTimeInfo1 = mySQLOperate.querySleepInfo("20170731");
		SleepTimeInfo sleepTimeInfo2 = mySQLOperate.querySleepInfo("20170730");
		SleepTimeInfo sleepTimeInfo3 = mySQLOperate.querySleepInfo("20170728");

		BleLog.d(TAG, "sleepTimeInfo1 =" + sleepTimeInfo1);
		BleLog.d(TAG, "sleepTimeInfo2 =" + sleepTimeInfo2);
		BleLog.d(TAG, "sleepTimeInfo3 =" + sleepTimeInfo3);
		if (null != sleepTimeInfo1) {
			int sleepDeepTotalTime1 = sleepTimeInfo1.getDeepTime();
			int sleepLightTotalTime1 = sleepTimeInfo1.getLightTime();
			int sleepWakeupCount1 = sleepTimeInfo1.getAwakeCount();
			int sleepTotalTime1 = sleepTimeInfo1.getSleepTotalTime();

			int[] mColorArray1 = sleepTimeInfo1.getSleepStatueArray();
			int[] mTimeArray1 = sleepTimeInfo1.getDurationTimeArray();
			int[] mTimePointArray1 = sleepTimeInfo1.getTimePointArray();
			int length1 = mTimeArray1.length;
			int length2 = mColorArray1.length;
			int length3 = mTimePointArray1.length;
			BleLog.d(TAG, "Calendar1=20170730" + ",timeArray =" + mTimeArray1
					+ ",timeArray.length =" + length1 + ",colorArray ="
					+ mColorArray1 + ",colorArray.length =" + length2
					+ ",timePointArray =" + mTimePointArray1
					+ ",timePointArray.length =" + length3);

			DecimalFormat myformat1 = new DecimalFormat("0.0");
			// Splits minutes into whole hours and the remainder: 95 gives 1 and 35.
			int deep_hour1 = sleepDeepTotalTime1 / 60;
			int deep_minute1 = sleepDeepTotalTime1 - deep_hour1 * 60;
			int light_hour1 = sleepLightTotalTime1 / 60;
			int light_minute1 = sleepLightTotalTime1 - light_hour1 * 60;

			// Formatted to one decimal, so 450 minutes gives "7.5", and a zero result is shown as
			// "0" instead of "0.0"; the string is only logged.
			float total_hourDecimal1 = sleepTotalTime1 / 60.0f;
			String total_hour_str1 = myformat1.format(total_hourDecimal1);
			if (total_hour_str1.equals("0.0")) {
				total_hour_str1 = "0";
			}
			BleLog.d(TAG, "total_hour_str1 =" + total_hour_str1);
			BleLog.d(TAG, "deep_hour1 =" + deep_hour1 + " " + deep_minute1
					+ " ");
			BleLog.d(TAG, "light_hour1 =" + light_hour1 + " " + light_minute1
					+ " ");
			BleLog.d(TAG, "total_hour_str1 =" + sleepWakeupCount1);
		} else {
			BleLog.d(TAG, "sleepTimeInfo1 =" + sleepTimeInfo1);
		}

	}

	private void getStepHistoryData() {
		// Runs from UPDATE_SLEEP_HISTORY_MSG after the sleep sync; it shares stepDataSent with
		// onStepChange, so only the first of the two sends a step JSON per connection.
		if (!stepDataSent) {
			stepDataSent = true;

			StepInfo stepInfo = mySQLOperate.queryStepInfo(getDate());
			BleLog.e(TAG, "stepInfo============：" + stepInfo);
			String startMinutes = "";
			if (stepInfo != null) {
				mSteps = stepInfo.getStep();
				// The SDK distance is multiplied by 1000 before it is sent, so 2.5 becomes 2500.0.
				mDistance = stepInfo.getDistance() * 1000;
				mCalories = stepInfo.getCalories();
				// The startMinutes key carries the row's date; it stays an empty string when there
				// is no row.
				startMinutes = stepInfo.getDate();
			}
			BleLog.d("onStepHandler", "mSteps =" + mSteps + ",mDistance ="
					+ mDistance + ",mCalories =" + mCalories);
			// Shape is deviceType 1 with step, calorie, dist and startMinutes, matching the live
			// step listener.
			JSONObject json = new JSONObject();
			try {
				json.put("deviceType", 1);
				json.put("step", mSteps);
				json.put("calorie", mCalories);
				json.put("dist", mDistance);
				json.put("startMinutes", startMinutes); // 获取数据返回日期
			} catch (JSONException e) {
				e.printStackTrace();
			}

			BleLog.d(TAG, "mIDeviceCallback  =" + mIDeviceCallback);
			if (mIDeviceCallback != null)
				mIDeviceCallback.onParseCallback(0, json.toString(), true);
		}
	}

	/**
	 * Sends personBean's height and weight along with fixed arguments; OnResult posts it after
	 * status 6.
	 */
	public void setUserInfo() {
		mWriteCommand.sendStepLenAndWeightToBLE(personBean.getHeight(),
				personBean.getWeight(), 5, 10000, true, true, 150);
	}

	/**
	 * Called from the constructor and sets up only what scanning needs: preferences, the service
	 * singleton, and this object as the scan listener; everything used after connecting is set
	 * later in initConnect.
	 */
	public void initSDK() {
		isConnect = false;
		sp = mContext.getSharedPreferences(GlobalVariable.SettingSP,
				Context.MODE_PRIVATE);
		editor = sp.edit();
		// editor, created above, is later used by judgeNewDayWhenResume.
		mBLEServiceOperate = BLEServiceOperate.getInstance(mContext);
		mBLEServiceOperate.isSupportBle4_0();
		mBLEServiceOperate.setDeviceScanListener(this);
	}

	// 初始化连接接听广播等
	private void initConnect() {
		// 打开数据库
		mySQLOperate = UTESQLOperate.getInstance(mContext);
		// The database is opened first because judgeNewDayWhenResume at the end of this method may
		// use it; the status callback lets OnServiceStatuslt repeat the connect.
		mBLEServiceOperate.setServiceStatusCallback(this);
		mBluetoothLeService = mBLEServiceOperate.getBleService();
		// When the service is not bound yet, OnServiceStatuslt sets the ICallback later, on status
		// 39 while isConnect is still true.
		if (null != mBluetoothLeService) {
			mBluetoothLeService.setICallback(this);
		}
		// 注册广播接听者
		registerReceiver();
		// 初始化，很多接口都要使用写控制
		mWriteCommand = WriteCommandToBLE.getInstance(mContext);

		// The update helper posts to mainHandler and reports server results to OnServerCallback,
		// which leads to SERVER_CALL_BACK_OK_MSG.
		mUpdates = Updates.getInstance(mContext);
		mUpdates.setHandler(mainHandler);
		mUpdates.registerBroadcastReceiver();
		mUpdates.setOnServerCallbackListener(this);
		BleLog.d(TAG, "initSdk   mUpdates  =" + mUpdates);
		// 实时测量数据的返回结果
		mDataProcessing = DataProcessing.getInstance(mContext);
		// The three listeners are field initializers, so they already exist when this runs; live
		// step, sleep and rate results reach them.
		mDataProcessing.setOnStepChangeListener(mOnStepChangeListener);
		mDataProcessing.setOnSleepChangeListener(mOnSleepChangeListener);
		mDataProcessing.setOnRateListener(mOnRateListener);
		// 看是否是新的一天
		judgeNewDayWhenResume();
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(GlobalVariable.READ_BATTERY_ACTION);
		filter.addAction(GlobalVariable.READ_BLE_VERSION_ACTION);
		// Guarded so repeated connectDevice calls register only once; closeBluetoothGatt clears
		// the flag when it unregisters.
		if (!receiverRegistered) {
			mContext.registerReceiver(mReceiver, filter);
			receiverRegistered = true;
		}
	}

	// 步数计步接听者
	private StepChangeListener mOnStepChangeListener = new StepChangeListener() {

		@Override
		public void onStepChange(StepOneDayAllInfo stepOneDayAllInfo) {
			// The first step result per connection wins, from either this listener or
			// getStepHistoryData; a null info still sends a JSON built from the previous field
			// values.
			if (!stepDataSent) {
				stepDataSent = true;
				BleLog.d(TAG, "mOnStepChangeListener StepOneDayAllInfo ="
						+ stepOneDayAllInfo);
				String startMinutes = "";
				if (null != stepOneDayAllInfo) {
					mSteps = stepOneDayAllInfo.getStep();
					// Uses the same 1000 scaling and JSON shape as getStepHistoryData.
					mDistance = stepOneDayAllInfo.getDistance() * 1000;
					mCalories = stepOneDayAllInfo.getCalories();

					mRunSteps = stepOneDayAllInfo.getRunSteps();
					mRunCalories = stepOneDayAllInfo.getRunCalories();
					mRunDistance = stepOneDayAllInfo.getRunDistance();
					mRunDurationTime = stepOneDayAllInfo.getRunDurationTime();

					mWalkSteps = stepOneDayAllInfo.getWalkSteps();
					mWalkCalories = stepOneDayAllInfo.getWalkCalories();
					mWalkDistance = stepOneDayAllInfo.getWalkDistance();
					mWalkDurationTime = stepOneDayAllInfo.getWalkDurationTime();

					startMinutes = stepOneDayAllInfo.getCalendar();
				}
				BleLog.d("onStepHandler", "mSteps =" + mSteps + ",mDistance ="
						+ mDistance + ",mCalories =" + mCalories
						+ ",mRunSteps =" + mRunSteps + ",mRunCalories ="
						+ mRunCalories + ",mRunDistance =" + mRunDistance
						+ ",mRunDurationTime =" + mRunDurationTime
						+ ",mWalkSteps =" + mWalkSteps + ",mWalkCalories ="
						+ mWalkCalories + ",mWalkDistance =" + mWalkDistance
						+ ",mWalkDurationTime =" + mWalkDurationTime + ",date ="
						+ startMinutes);
				JSONObject json = new JSONObject();
				try {
					json.put("deviceType", 1);
					json.put("step", mSteps);
					json.put("calorie", mCalories);
					json.put("dist", mDistance);
					json.put("startMinutes", startMinutes); // 获取数据返回日期
				} catch (JSONException e) {
					e.printStackTrace();
				}

				BleLog.d(TAG, "mIDeviceCallback  =" + mIDeviceCallback);
				if (mIDeviceCallback != null)
					mIDeviceCallback.onParseCallback(0, json.toString(), true);
			}
		}
	};
	// 睡眠改变接听者
	private SleepChangeListener mOnSleepChangeListener = new SleepChangeListener() {

		@Override
		public void onSleepChange() {
			// Hands the work to mainHandler, so the database read and the JSON send run on the
			// handler's thread rather than the caller's.
			mainHandler.sendEmptyMessage(UPDATE_SLEEP_UI_MSG);
		}
	};

	private void querySleepInfo() {
		// Unlike getSleepHistoryData, this always sends a JSON, with zeros when today has no sleep
		// row.
		BleLog.d(TAG, "begin querySleepInfo =");
		SleepTimeInfo sleepTimeInfo = mySQLOperate
				.querySleepInfo(CalendarUtils.getCalendar(0));// 查询今天的睡眠数据

		BleLog.d(TAG, "querySleepInfo =" + sleepTimeInfo);
		int deep_hour = 0;
		int deep_minute = 0;
		double total_hourDecimal = 0;
		int light_hour = 0;
		int light_minute = 0;
		if (null != sleepTimeInfo) {
			int sleepDeepTotalTime = sleepTimeInfo.getDeepTime();
			int sleepLightTotalTime = sleepTimeInfo.getLightTime();
			int sleepWakeupCount = sleepTimeInfo.getAwakeCount();
			int sleepTotalTime = sleepTimeInfo.getSleepTotalTime();

			int[] mColorArray = sleepTimeInfo.getSleepStatueArray();
			int[] mTimeArray = sleepTimeInfo.getDurationTimeArray();
			int[] mTimePointArray = sleepTimeInfo.getTimePointArray();
			int length1 = mTimeArray.length;
			int length2 = mColorArray.length;
			int length3 = mTimePointArray.length;
			BleLog.d("getSleepInfo", "Calendar=" + CalendarUtils.getCalendar(0)
					+ ",timeArray =" + mTimeArray + ",timeArray.length ="
					+ length1 + ",colorArray =" + mColorArray
					+ ",colorArray.length =" + length2 + ",timePointArray ="
					+ mTimePointArray + ",timePointArray.length =" + length3);

			// Minutes over 60 as a float, widened to double: 480 gives 8.0.
			total_hourDecimal = sleepTotalTime / 60.0f;
			DecimalFormat myformat = new DecimalFormat("0.0");
			deep_hour = sleepDeepTotalTime / 60;
			deep_minute = sleepDeepTotalTime - deep_hour * 60;
			light_hour = sleepLightTotalTime / 60;
			light_minute = sleepLightTotalTime - light_hour * 60;
			String total_hour_str = myformat.format(total_hourDecimal);
			if (total_hour_str.equals("0.0")) {
				total_hour_str = "0";
			}
			BleLog.d(TAG, "total_hour_str =" + total_hour_str);
			BleLog.d(TAG, "deep_hour =" + deep_hour + " " + deep_minute + " ");
			BleLog.d(TAG, "light_hour =" + light_hour + " " + light_minute
					+ " ");
			BleLog.d(TAG, "total_hour_str =" + sleepWakeupCount);

		} else {
			BleLog.d(TAG, "sleepTimeInfo =" + sleepTimeInfo);

		}

		JSONObject json = new JSONObject();
		try {
			// Times are sent in seconds; the hour and minute split is recombined, so deepSleep
			// equals deep minutes times 60, for example 95 minutes becomes 3600 + 2100 = 5700.
			json.put("deviceType", 2);
			/*
			 * { "deepSleep": 3600, "lightSleep": 6400, "duration": 10000,//睡眠总时长
			 * "effectDuration": 9000,//睡眠有效时长显示 "takeOff": 1000 }
			 */
			json.put("deepSleep", deep_hour * 3600 + deep_minute * 60);
			json.put("lightSleep", light_hour * 3600 + light_minute * 60);

			// effectDuration is deep plus light seconds; with 95 deep and 300 light minutes it is
			// 5700 + 18000 = 23700.
			long effectDuration = deep_hour * 3600 + deep_minute * 60
					+ light_hour * 3600 + light_minute * 60;
			json.put("effectDuration", effectDuration);
			json.put("duration", total_hourDecimal * 3600);
			// takeOff is the remainder of the total: a total of 480 minutes gives duration 28800.0
			// and takeOff 28800.0 - 23700 = 5100.0, both sent as doubles.
			json.put("takeOff", total_hourDecimal * 3600 - effectDuration);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mIDeviceCallback != null)
			mIDeviceCallback.onParseCallback(0, json.toString(), true);
	}

	// 心率接听回调
	private RateChangeListener mOnRateListener = new RateChangeListener() {

		@Override
		public void onRateChange(int tempRate, int rateState) {
			Log.i(TAG, "onRateChange =" + tempRate);
			// Only the first rate after connectDevice is forwarded, and rateState is not used.
			if (!rateDataSent) {
				rateDataSent = true;
				Log.i(TAG, "Rate_tempRate =" + tempRate);
				JSONObject json = new JSONObject();
				try {
					json.put("deviceType", 8);
					json.put("HeartRate", tempRate);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (mIDeviceCallback != null)
					mIDeviceCallback.onParseCallback(0, json.toString(), true);
			}
		}
	};

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that creates this object; every message and posted Runnable in this class runs there, in
	 * queue order.
	 */
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_SLEEP_UI_MSG:
				querySleepInfo();
				Log.d("getSleepInfo", "UPDATE_SLEEP_UI_MSG");
				break;
			// Arrives 20 ms after the sleep sync result; it logs the sleep history and then sends
			// the step history.
			case UPDATE_SLEEP_HISTORY_MSG:
				getSleepHistoryData();
				getStepHistoryData();
				break;
			// Lets the SDK database update its step and rate tables for the new day; mySQLOperate
			// was set in initConnect before this message could be sent.
			case NEW_DAY_MSG:
				mySQLOperate.updateStepSQL();
				mySQLOperate.updateRateSQL();
				mySQLOperate.isDeleteRefreshTable();
				break;
			// Sent for OnResult status 19; it stops the RSSI reader before reporting the failure.
			case DISCONNECT_MSG:
				BleLog.i(TAG, "disconnect or connect falie", 0);
				if (rssiThread != null) rssiThread.interrupt();
				callback.onConnectFailure(null);
				break;
			case CONNECTED_MSG:
				// The handler is passed before the reader thread starts. The thread calls readRssi
				// once a second until it is interrupted, and it skips the call while
				// mBluetoothLeService is null. Each CONNECTED_MSG replaces the thread;
				// DISCONNECT_MSG and closeBluetoothGatt stop it.
				mBluetoothLeService.setRssiHandler(mainHandler);
				if (rssiThread != null) rssiThread.interrupt();
				rssiThread = new Thread(new Runnable() {// 每秒读取一次蓝牙信号强度
					@Override
					public void run() {
						while (!Thread.interrupted()) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								break;
							}
							if (mBluetoothLeService != null) {
								mBluetoothLeService.readRssi();
							}
						}
					}
				});
				rssiThread.start();
				break;

			// Sent for OnResult status 23, after the offline rate sync; it logs today's figures
			// and then sends the rate history JSON.
			case RATE_SYNC_FINISH_MSG:
				logRateOneDayInfo(CalendarUtils.getCalendar(0));
				BleLog.i(TAG, "Rate sync finish");
				getRateHistoryData();

				BleLog.i(TAG, "========sendRateTestCommand====");
				// Sent after the rate history, so the history JSON has already set rateDataSent and
				// any later live rate is not forwarded.
				mWriteCommand.sendRateTestCommand(2);
				break;
			// Reached when OnDataResult gets 32; it sends the constant testKey1 after converting
			// it from hex text to bytes.
			case OPEN_CHANNEL_OK_MSG:
				mWriteCommand
						.sendAPDUToBLE(WriteCommandToBLE.hexString2Bytes(testKey1));
				break;

			// Reached when OnDataResult gets 34; it closes the BLE channel.
			case TEST_CHANNEL_OK_MSG:
				mWriteCommand.closeBLEchannel();
				break;

			// Reached through OnServerCallback; it cancels a pending mDialogServerRunnable, reads
			// the stored local firmware version ("0" when absent), and only logs the status the
			// update helper returns for it.
			case SERVER_CALL_BACK_OK_MSG:
				if (mDialogServerRunnable != null) {
					mainHandler.removeCallbacks(mDialogServerRunnable);
				}
				// 查询本地固件版本状态
				sp = mContext.getSharedPreferences(GlobalVariable.SettingSP,
						Context.MODE_PRIVATE);
				String img_local_Version = sp.getString(
						"img_local_version_name", "0");
				int versionStatus = mUpdates
						.getBLEVersionStatus(img_local_Version);
				Log.d(TAG, "固件升级 VersionStatus =" + versionStatus);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Registered for the battery and version actions, but onReceive does nothing;
	 * receiverRegistered keeps register and unregister paired.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};

	/**
	 * Only removes its own pending posts from mainHandler; SERVER_CALL_BACK_OK_MSG also removes
	 * it.
	 */
	private Runnable mDialogServerRunnable = new Runnable() {
		@Override
		public void run() {
			mainHandler.removeCallbacks(mDialogServerRunnable);
		}
	};

	public void onCharacteristicWriteCallback(int status) {
		Log.d(TAG, "Write System callback status = " + status);
	}

	/**
	 * These SDK callbacks are accepted and do nothing.
	 */
	public void onControlDialCallback(boolean result, int what, int value) {
	}

	public void onIbeaconWriteCallback(boolean result, int what, int value,
			String data) {
	}

	public void onQueryDialModeCallback(boolean result, int what, int value,
			int mode) {
	}

	// 固件升级
	@Override
	public void OnServerCallback(int data) {
		// Posting here instead of acting directly keeps the version check on mainHandler's thread,
		// whichever thread calls this.
		Log.d(TAG, "服务器回调 OnServerCallback status =" + data);
		mainHandler.sendEmptyMessage(SERVER_CALL_BACK_OK_MSG);
	}

	@Override
	public void OnDataResult(boolean result, int what, byte[] data) {
		BleLog.d(TAG, "OnDataResult =" + what);
		String str = null;

		// Each byte becomes two uppercase hex digits, so {0x0A, (byte) 0xFF} logs as "0AFF"; null
		// or empty data leaves str null and skips the log.
		if (data != null && data.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(data.length);
			for (byte byteChar : data) {
				stringBuilder.append(String.format("%02X", byteChar));
			}
			str = stringBuilder.toString();
			BleLog.d(TAG, "BLE---->APK data =" + str);
		}
		// Only the what codes 32, 33 and 34 lead further, each to its own handler message; any
		// other code is only logged.
		if (what == 32) {
			mainHandler.sendEmptyMessage(OPEN_CHANNEL_OK_MSG);
		} else if (what == 33) {
			mainHandler.sendEmptyMessage(CLOSE_CHANNEL_OK_MSG);
		} else if (what == 34) {
			mainHandler.sendEmptyMessage(TEST_CHANNEL_OK_MSG);
		}
	}

	@Override
	public void OnResult(boolean result, int what) {
		BleLog.e(TAG, "result=" + result + ",status=" + what);
		// Status codes drive the connection flow: 6 reports discovery to callback and queues
		// setUserInfo, 8 starts the step sync, 2 (logged as step sync done) starts the sleep sync,
		// 5 (sleep done) schedules the history read and the rate sync, and 23 (rate done) leads to
		// RATE_SYNC_FINISH_MSG. The SDK reporting each code is what starts the next step; the 20
		// ms posts only move the call onto mainHandler.
		switch (what) {
		case 2:
			BleLog.e(TAG, "OFFLINE_STEP_SYNC_OK=" + result + ",status="
					+ what);
			mainHandler.postDelayed(new Runnable() {// 同步睡眠数据
						@Override
						public void run() {
							mWriteCommand.syncAllSleepData();
						}
					}, 20);

			break;
		case 5:
			BleLog.e(TAG, "OFFLINE_SLEEP_SYNC_OK=" + result + ",status="
					+ what);
			// The history read is queued before the rate-sync post with the same 20 ms delay, so
			// it runs first on the same Looper.
			mainHandler
					.sendEmptyMessageDelayed(UPDATE_SLEEP_HISTORY_MSG, 20);// 睡眠同步完成，读取数据库睡眠数据
			mainHandler.postDelayed(new Runnable() {// 同步心率数据
						@Override
						public void run() {
							mWriteCommand.syncAllRateData();
						}
					}, 20);
			break;
		case 6:

			BleLog.e(TAG, "SYNC_TIME_OK=" + result + ",status=" + what);
			if (callback != null) {
				callback.onServicesDiscovered(null, 3);
			}

			mainHandler.postDelayed(new Runnable() { // 设置个人资料
						@Override
						public void run() {
							setUserInfo();
						}
					}, 20);

			break;
		case 8:
			mainHandler.postDelayed(new Runnable() {// 同步步数数据
						@Override
						public void run() {
							mWriteCommand.syncAllStepData();
						}
					}, 20);
			break;
		case 19:
			// Status 19 is treated as a disconnect or failed connect through DISCONNECT_MSG.
			mainHandler.sendEmptyMessage(DISCONNECT_MSG);
			break;
		case 20:
			// Calls isDeleteAllSQLTable on the SDK database, then reports connect success with
			// code 2.
			mySQLOperate.isDeleteAllSQLTable();
			if (callback != null) {
				callback.onConnectSuccess(null, 2);
			}
			break;
		case 21:
			Log.d(TAG, "摇一摇拍照");
			break;
		case 23:
			Log.d(TAG, "====OFFLINE_RATE_SYNC_OK====");
			mainHandler.sendEmptyMessage(RATE_SYNC_FINISH_MSG);
			break;
		case 36:
			mWriteCommand.sendQQWeChatVibrationCommand(1);
			break;
		case 37:
			mWriteCommand.sendQQWeChatVibrationCommand(5);
			break;
		case 40:
			Log.d(TAG, "没设置过密码，请设置4位数字密码");
			break;
		case 41:
			Log.d(TAG, "已设置过密码，请输入已设置的4位数字密码");
			break;
		case 42:
			Log.d(TAG, "验证成功或者设置密码成功");
			break;
		case 43:
			Log.d(TAG, "验证失败或者设置密码失败，请重新输入4位数字密码，如果已设置过密码，请输入已设置的密码");
			break;
		case 44:
			Log.d(TAG, "游泳数据同步中");
			break;
		case 45:
			Log.d(TAG, "游泳数据同步完成");
			mainHandler.sendEmptyMessage(OFFLINE_SWIM_SYNC_OK_MSG);
			break;
		case 46:
			Log.d(TAG, "血压数据同步中");
			break;
		case 47:
			Log.d(TAG, "血压数据同步完成");
			mainHandler.sendEmptyMessage(OFFLINE_BLOOD_PRESSURE_SYNC_OK_MSG);
			break;
		case 52:
			Log.d(TAG, "音乐播放/暂停");
			break;
		case 53:
			Log.d(TAG, "音乐下一首");
			break;
		case 54:
			Log.d(TAG, "音乐上一首");
			break;
		case 55:
			Log.d(TAG, "跳绳数据同步中");
			break;
		case 56:
			Log.d(TAG, "跳绳数据同步完成");
			break;
		case 57:
			Log.d(TAG, "打开相机ok");
			break;
		case 58:
			Log.d(TAG, "关闭相机ok");
			break;
		default:
			break;
		}

	}

	@Override
	public void OnServiceStatuslt(int status) {
		BleLog.e(TAG, "=====status=========== " + status);
		// Acts only on status 39 while a connect is pending: it binds the ICallback if initConnect
		// found no service, repeats the connect to deviceMac, and clears isConnect, so one
		// connectDevice leads to at most one repeat.
		if (status == 39) {
			if (isConnect) {
				if (mBluetoothLeService == null) {
					mBluetoothLeService = mBLEServiceOperate.getBleService();
					mBluetoothLeService.setICallback(this);
				}
				mBLEServiceOperate.connect(deviceMac);
				isConnect = false;
			}
		}
	}

	/**
	 * True from startLeScan until the timed or explicit stop.
	 */
	private boolean mScanning;

	private void scanLeDevice(final boolean enable, long timeout) {
		// Clears isConnect, so a status-39 event during a scan does not start a connect.
		isConnect = false;
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					mBLEServiceOperate.stopLeScan();

					if (mIScanCallback != null) {
						mIScanCallback.onScanResult(mScanDeviceLists);
					}

				}
			}, timeout);

			mScanning = true;
			mBLEServiceOperate.startLeScan();
		} else {
			mScanning = false;
			mBLEServiceOperate.stopLeScan();
		}
	}

	@Override
	public void LeScanCallback(final BluetoothDevice bluetoothDevice, int rssi) {
		BleLog.e(TAG, "bluetoothDevice ================== "
				+ bluetoothDevice.getName());

		// Each result is filtered on its own new thread: unnamed devices are dropped, the name
		// must contain deviceName, and the name:address key keeps only the first entry per device,
		// stored with a null device, the name and the mac.
		new Thread(new Runnable() {

			@Override
			public void run() {

				if (bluetoothDevice != null) {
					if (bluetoothDevice.getName() == null) {
						return;
					}
					if (bluetoothDevice.getName().contains(deviceName)) {
						final String name = bluetoothDevice.getName();
						final String address = bluetoothDevice.getAddress();

						HashMap device = new HashMap<>();
						device.put("device", null);
						device.put("name", name);
						device.put("mac", address);

						if (!mScanDeviceLists.containsKey(name + ":" + address)) {
							mScanDeviceLists.put(name + ":" + address, device);
						}
					}
				}

			}
		}).start();
	}

}
