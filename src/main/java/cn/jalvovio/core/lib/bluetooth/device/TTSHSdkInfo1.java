/*
 * Adapts the pedometer SDK's BLE service to the DeviceInfo contract: it scans, connects by MAC,
 * runs the SDK's data sync and turns step and sleep results into JSON for an IDeviceCallback. The
 * constructor runs initSDK, which opens the preferences editor and registers this object as scan
 * listener. connectDevice then wires the remaining SDK callbacks through initConnect before
 * connecting. SDK status codes arriving in OnResult chain the sync: time sync (6) → setUserInfo →
 * user info set (8) → step sync → steps done (2) → sleep sync → sleep done (5). Callbacks forward
 * their follow-up work to mainHandler as messages or delayed runnables.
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

import com.yc.pedometer.info.SleepTimeInfo;
import com.yc.pedometer.info.StepOneDayAllInfo;
import com.yc.pedometer.sdk.BLEServiceOperate;
import com.yc.pedometer.sdk.BluetoothLeService;
import com.yc.pedometer.sdk.DataProcessing;
import com.yc.pedometer.sdk.DeviceScanInterfacer;
import com.yc.pedometer.sdk.ICallback;
import com.yc.pedometer.sdk.OnServerCallbackListener;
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

/**
 * One object serves as the SDK's scan listener, ICallback, server-callback listener and
 * service-status callback, so every SDK event lands in this class and shares its fields.
 */
public class TTSHSdkInfo1 extends DeviceInfo implements DeviceScanInterfacer, ICallback, OnServerCallbackListener,
        ServiceStatusCallback {
    private final String TAG = TTSHSdkInfo1.class.getSimpleName();
    /**
     * Converted from hex to bytes by WriteCommandToBLE.hexString2Bytes and sent as an APDU when
     * the channel-open status arrives in OnDataResult.
     */
    private final String testKey1 = "00a4040008A000000333010101000003330101010000333010101000033301010100003330101010000033301010100333010101000033301010100003330101010000333010101000033301010100003330101010000333010101000033301010100003330101010000333010101000033301010100a4040008A0000003330101010000033301010100003330101010000333010101000033301010100000333010101003330101010000333010101000033301010100003330101010000333010101000033301010100003330101010000333010101000033301010100003330101010000333010101";
    private Context mContext;
    /**
     * Default filter name; LeScanCallback keeps only devices whose name contains this text, and
     * setDevice or setDeviceName replaces it.
     */
    private String deviceName = "M6";
    /**
     * Stays empty until setDevice or setDeviceMac supplies a MAC; both connectDevice and the
     * status-39 reconnect in OnServiceStatuslt connect to this address.
     */
    private String deviceMac = "";
    /**
     * Set to true when a scan starts and to false when scanLeDevice stops it or its timeout
     * runnable fires.
     */
    private boolean mScanning;
    private MMBleGattCallback callback;
    // Reads the RSSI once a second while a connection is up
    private Thread rssiThread;

    private int bleState = 0;
    private BLEServiceOperate mBLEServiceOperate;
    private IScanCallback mIScanCallback;
    private BluetoothLeService mBluetoothLeService;
    private IDeviceCallback mIDeviceCallback;
    private DataProcessing mDataProcessing;
    private WriteCommandToBLE mWriteCommand;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private Updates mUpdates;
    private UTESQLOperate mySQLOperate;



    // 手环信息
    private int mSteps = 0;
    /**
     * Held in metres: onStepChange multiplies the SDK's kilometre value by 1000 before storing it.
     */
    private float mDistance = 0;
    private int mCalories = 0;
    // 当前手环运动信息
    private int mRunSteps;
    private int mRunCalories;
    /**
     * Run and walk figures are copied as the SDK reports them, with no unit conversion; they are
     * only logged, not put into the JSON.
     */
    private float mRunDistance;
    private int mRunDurationTime;
    private int mWalkSteps;
    private int mWalkCalories;
    private float mWalkDistance;
    private int mWalkDurationTime;

    // 蓝牙连接
    private boolean isConnect = false;

    /**
     * These codes are local to mainHandler and unrelated to the SDK status numbers in OnResult.
     * Codes with no case in the handler's switch fall to default and do nothing.
     */
    private final int UPDATE_STEP_UI_MSG = 0;// 更新步数数据界面
    private final int UPDATE_SLEEP_UI_MSG = 1; // 更新睡眠数据
    private final int UPDATE_SLEEP_HISTORY_MSG = 2; // 更新睡眠历史数据的消息
    private static final int NEW_DAY_MSG = 3; // 新的一天的MSG
    private final int DISCONNECT_MSG = 18; // 断开设备
    private final int CONNECTED_MSG = 19;// 连接设备完成
    private final int UPDATA_REAL_RATE_MSG = 20;// 实时心率
    private final int RATE_SYNC_FINISH_MSG = 21;// 心率同步完成
    private final int OPEN_CHANNEL_OK_MSG = 22; // 通道打开成功
    private final int CLOSE_CHANNEL_OK_MSG = 23; // 通道关闭成功
    private final int TEST_CHANNEL_OK_MSG = 24; // 测试通道成功
    private final int OFFLINE_SWIM_SYNC_OK_MSG = 25; // 离线游泳同步完成
    private final int UPDATA_REAL_BLOOD_PRESSURE_MSG = 29;// 获取实时血压的消息
    private final int OFFLINE_BLOOD_PRESSURE_SYNC_OK_MSG = 30; // 离线血压同步完成的消息
    private final int SERVER_CALL_BACK_OK_MSG = 31; // 服务器回调正确的消息

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds this object. SDK callbacks post their follow-up work here, and the service also
     * uses it as its RSSI handler.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Posted 20 ms after OnResult reports the offline sleep sync (status 5).
                case UPDATE_SLEEP_HISTORY_MSG:
                    getSleepHistoryData();
                    break;

                // Posted by mOnSleepChangeListener; the query and the JSON callback then run on
                // the handler's thread.
                case UPDATE_SLEEP_UI_MSG:

                    querySleepInfo();

                    Log.d("getSleepInfo", "UPDATE_SLEEP_UI_MSG");
                    break;
                // Comes from OnResult status 19. The RSSI poller is stopped before the failure is
                // reported, so no readRssi runs against a dropped link.
                case DISCONNECT_MSG:
                    BleLog.i(TAG, "disconnect or connect falie", 0);
                    if (rssiThread != null) rssiThread.interrupt();

                    callback.onConnectFailure(null);
                    break;

                case CONNECTED_MSG:
                    // mBluetoothLeService was fetched in initConnect or OnServiceStatuslt; the
                    // RSSI readings issued by the poller below are delivered back to this handler.
                    mBluetoothLeService.setRssiHandler(mainHandler);

                    // Each CONNECTED_MSG replaces the polling thread, which reads RSSI about once
                    // per second while the service reference is non-null; DISCONNECT_MSG and
                    // closeBluetoothGatt stop it. The RSSI handler is set before polling begins.
                    if (rssiThread != null) rssiThread.interrupt();
                    rssiThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Thread.interrupted clears the flag it tests. An interrupt that
                            // arrives during sleep is caught instead, and the break is what ends
                            // the loop in that case.
                            while (!Thread.interrupted()) {
                                //每隔1秒读一次Rssi
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    break;
                                }
                                // The field is read again on every pass, so the poller tolerates
                                // the service reference not being set yet.
                                if (mBluetoothLeService != null)
                                    mBluetoothLeService.readRssi();
                            }
                        }
                    });
                    rssiThread.start();
                    break;
                // Channel test sequence: status 32 (channel open) sends the APDU, status 34 (test
                // done) closes the channel again, and status 33 (closed) has no case here.
                case OPEN_CHANNEL_OK_MSG: // 通道打开成功
                    mWriteCommand.sendAPDUToBLE(WriteCommandToBLE.hexString2Bytes(testKey1));
                    break;
                case TEST_CHANNEL_OK_MSG:
                    mWriteCommand.closeBLEchannel();
                    break;

                case RATE_SYNC_FINISH_MSG:// 心率同步完成
                    BleLog.i(TAG, "Rate sync finish");
                    break;
                // Arrives after OnServerCallback. A pending mDialogServerRunnable is cancelled,
                // then the firmware version status is computed against the stored local image
                // version name, which defaults to "0". The result is only logged.
                case SERVER_CALL_BACK_OK_MSG:

                    if (mDialogServerRunnable != null)
                        mainHandler.removeCallbacks(mDialogServerRunnable);

                    // Reassigns the shared sp field to the same settings file that initSDK opened.
                    sp = mContext.getSharedPreferences(GlobalVariable.SettingSP, Context.MODE_PRIVATE);
                    int versionStatus = mUpdates.getBLEVersionStatus(sp.getString(
                            "img_local_version_name", "0"));
                    Log.d(TAG, "固件升级 VersionStatus =" + versionStatus);

                    break;
                // Sent only by judgeNewDayWhenResume when the stored day is directly before today.
                case NEW_DAY_MSG:
                    // 更新统计的步数

                    mySQLOperate.updateStepSQL();

                    // 更新新的一天的心率数据
                    mySQLOperate.updateRateSQL();

                    // 进行删除刷新的数据
                    mySQLOperate.isDeleteRefreshTable();
                    break;
                default:
                    break;
            }
        }

    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    };

    /**
     * Delegates with a null MMBluetooth, so the superclass receives no bluetooth instance.
     */
    public TTSHSdkInfo1(Context context) {
        this(context, null);
    }

    /**
     * Field initializers have already run after super(), so deviceName is "M6" here, and the
     * setters push it and the empty MAC into the superclass. initSDK must run now because
     * judgeNewDayWhenResume later writes through the editor it creates.
     */
    public TTSHSdkInfo1(Context context, MMBluetooth bluetooth) {
        super(context, bluetooth);
        this.mContext = context;
        this.setDeviceName(deviceName);
        this.setDeviceMac(deviceMac);
        initSDK();
    }

    /**
     * 当APP恢复的时候，进行的newDay判断算法
     */
    private void judgeNewDayWhenResume() {

        // Reads from the same SettingSP file that the editor from initSDK writes to, so both refer
        // to one store.
        SharedPreferences sp = mContext.getSharedPreferences(GlobalVariable.SettingSP,
                Context.MODE_PRIVATE);
        // Defaults to true and is written back as false at once, so only the very first call on an
        // install takes the first-run branch.
        boolean isOpenApk = sp.getBoolean("first_open_apk",
                true);
        editor.putBoolean("first_open_apk",
                false);
        editor.commit();
        // 上一天在一年中的第几天
        int lastDay = sp.getInt(
                "last_day_number", 0);
        // 上一天的日期的字符串
        String lastDayCalendar = sp.getString(
                "last_day_calendar", "20101201");

        // Days are compared by day-of-year number, while the calendar string is kept for the
        // step-total insert.
        Calendar calendar = Calendar.getInstance();
        // 获取今天是一年中的第几天
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        // 今天的字符串
        String todayCalendar = CalendarUtils.getCalendar(0);

        // First run: nothing to roll over, so today's day number and calendar string are recorded.
        if (isOpenApk) {
            // Replaces the shared editor with a new one from this method's local prefs object;
            // later commits in other methods use this new editor.
            editor = sp.edit();
            editor.putInt("last_day_number",
                    currentDay);
            editor.putString("last_day_calendar",
                    todayCalendar);

            editor.commit();

        } else if (currentDay != lastDay) {

            // Consecutive days, e.g. last 120 and current 121, post NEW_DAY_MSG so the SQL tables
            // roll over. Day 1 also counts as consecutive, which covers 365→1 at year end. A gap
            // such as 120→123, or any other backward jump, takes the else branch instead.
            if (lastDay + 1 == currentDay || currentDay == 1) {

                mainHandler.sendEmptyMessage(NEW_DAY_MSG);
            } else {
                // 统计步数的总和
                mySQLOperate.insertLastDayStepSQL(lastDayCalendar);

                // Gap branch: the last recorded day's step total is inserted under its stored
                // calendar string, today's sleep is queried, and the three hourly step counters
                // are reset to 0.
                mySQLOperate.querySleepInfo(CalendarUtils.getCalendar(0));
                editor.putInt("unfinish_hour_step", 0);
                editor.putInt("unfinish_hour_value", 0);
                editor.putInt("last_hour_step", 0);
                editor.commit();
            }
            // Both day-change branches record today, so a second resume on the same day reaches
            // the equal-day log below.
            editor.putInt("last_day_number",
                    currentDay);
            editor.putString("last_day_calendar",
                    todayCalendar);
            editor.commit();

        } else {
            Log.d("b1offline", "currentDay == lastDay");
        }
    }

    private String getDate() {
        Date data = new Date();
        // Formats the current local date as eight digits, year first, using the default time zone.
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");
        String date = dataFormat.format(data);
        BleLog.e(TAG, "格式化后的日期：" + date);

        return date;
    }

    /**
     * 获取历史睡眠数据
     */
    private void getSleepHistoryData() {
        // Three fixed calendar keys are queried. All three results are logged, and only the first
        // is broken down below.
        SleepTimeInfo sleepTimeInfo1 = mySQLOperate.querySleepInfo("20170731");
        SleepTimeInfo sleepTimeInfo2 = mySQLOperate.querySleepInfo("20170730");
        SleepTimeInfo sleepTimeInfo3 = mySQLOperate.querySleepInfo("20170728");

        BleLog.d(TAG, "sleepTimeInfo1 =" + sleepTimeInfo1);
        BleLog.d(TAG, "sleepTimeInfo2 =" + sleepTimeInfo2);
        BleLog.d(TAG, "sleepTimeInfo3 =" + sleepTimeInfo3);

        if (sleepTimeInfo1 != null) {
            int deepSleepTime = sleepTimeInfo1.getDeepTime();
            int lightSleepTime = sleepTimeInfo1.getLightTime();
            int awakeCount = sleepTimeInfo1.getAwakeCount();
            int sumTime = sleepTimeInfo1.getSleepTotalTime();

            int[] colorArray = sleepTimeInfo1.getSleepStatueArray();
            int[] timeArray = sleepTimeInfo1.getDurationTimeArray();
            int[] timePointArray = sleepTimeInfo1.getTimePointArray();

            BleLog.d(TAG, "Calendar1=" + "20170730" + ",timeArray ="
                    + timeArray + ",timeArray.length =" + timeArray.length
                    + ",colorArray =" + colorArray + ",colorArray.length ="
                    + colorArray.length + ",timePointArray =" + timePointArray
                    + ",timePointArray.length =" + timePointArray.length);

            DecimalFormat df = new DecimalFormat("0.0");
            // Minutes are split into whole hours and leftover minutes, e.g. deep sleep 135 → 2 h
            // 15 min.
            int deep_hour = deepSleepTime / 60;
            int deep_minute = deepSleepTime - (deep_hour * 60);

            int light_hour = lightSleepTime / 60;
            int light_minute = lightSleepTime - (light_hour * 60);

            // Total minutes become hours with one decimal, e.g. 450 → "7.5". A zero total formats
            // as "0.0" and is shown as "0".
            String total_hour_str = df.format(sumTime / 60f);
            if (total_hour_str.equals("0.0"))
                total_hour_str = "0";

            BleLog.d(TAG, "total_hour_str1 =" + total_hour_str);
            BleLog.d(TAG, "deep_hour1 =" + deep_hour + " " + deep_minute
                    + " ");
            BleLog.d(TAG, "light_hour1 =" + light_hour + " " + light_minute
                    + " ");
            BleLog.d(TAG, "total_hour_str1 =" + awakeCount);

        } else {
            BleLog.d(TAG, "sleepTimeInfo1 =" + sleepTimeInfo1);
        }
    }

    /**
     * Called from each connectDevice. The service may not be bound yet and then comes back null;
     * OnServiceStatuslt fetches it later. Listeners are attached before judgeNewDayWhenResume, so
     * a NEW_DAY_MSG it posts finds mySQLOperate already set.
     */
    private void initConnect() {
        mySQLOperate = UTESQLOperate.getInstance(mContext);
        mBLEServiceOperate.setServiceStatusCallback(this);
        mBluetoothLeService = mBLEServiceOperate.getBleService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setICallback(this);
        }
        registerReceiver();

        mWriteCommand = WriteCommandToBLE.getInstance(mContext);

        mUpdates = Updates.getInstance(mContext);
        // Updates reports through mainHandler and OnServerCallback, which leads to the
        // SERVER_CALL_BACK_OK_MSG case.
        mUpdates.setHandler(mainHandler);
        mUpdates.registerBroadcastReceiver();
        mUpdates.setOnServerCallbackListener(this);
        BleLog.d(TAG, "initSdk  " + " mUpdates  =" + mUpdates);
        mDataProcessing = DataProcessing.getInstance(mContext);
        mDataProcessing.setOnStepChangeListener(mOnStepChangeListener);
        mDataProcessing.setOnSleepChangeListener(mOnSleepChangeListener);

        judgeNewDayWhenResume();
    }

    /**
     * Battery and BLE-version broadcasts from the SDK are delivered to mReceiver through the
     * registering context.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(GlobalVariable.READ_BATTERY_ACTION);
        filter.addAction(GlobalVariable.READ_BLE_VERSION_ACTION);
        mContext.registerReceiver(mReceiver, filter);
    }


    private Runnable mDialogServerRunnable = new Runnable() {

        @Override
        public void run() {
            mainHandler.removeCallbacks(mDialogServerRunnable);
        }
    };

    private StepChangeListener mOnStepChangeListener = new StepChangeListener() {
        @Override
        public void onStepChange(StepOneDayAllInfo stepOneDayAllInfo) {
            //实时步数回调
            BleLog.d(TAG, "mOnStepChangeListener StepOneDayAllInfo =" + stepOneDayAllInfo);
            String time = "";
            // A null info keeps the previous field values and an empty time, and the JSON is still
            // sent with those values.
            if (stepOneDayAllInfo != null) {
                mSteps = stepOneDayAllInfo.getStep();
                // E.g. 1.25 km from the SDK is stored as 1250.0 m.
                mDistance = stepOneDayAllInfo.getDistance() * 1000;// 公里转换为米.
                mCalories = stepOneDayAllInfo.getCalories();

                mRunSteps = stepOneDayAllInfo.getRunSteps();
                mRunCalories = stepOneDayAllInfo.getRunCalories();
                mRunDistance = stepOneDayAllInfo.getRunDistance();
                mRunDurationTime = stepOneDayAllInfo.getRunDurationTime();

                mWalkSteps = stepOneDayAllInfo.getWalkSteps();
                mWalkCalories = stepOneDayAllInfo.getWalkCalories();
                mWalkDistance = stepOneDayAllInfo.getWalkDistance();
                mWalkDurationTime = stepOneDayAllInfo.getWalkDurationTime();

                time = stepOneDayAllInfo.getCalendar();
            }
            Log.d("onStepHandler", "mSteps =" + mSteps + ",mDistance =" + mDistance
                    + ",mCalories =" + mCalories + ",mRunSteps =" + mRunSteps
                    + ",mRunCalories =" + mRunCalories + ",mRunDistance ="
                    + mRunDistance + ",mRunDurationTime =" + mRunDurationTime
                    + ",mWalkSteps =" + mWalkSteps + ",mWalkCalories ="
                    + mWalkCalories + ",mWalkDistance =" + mWalkDistance
                    + ",mWalkDurationTime =" + mWalkDurationTime + ",date =" + time);

            // deviceType 1 marks a step payload, while querySleepInfo sends deviceType 2.
            // JSONException can only come from put, and the partly filled object is still sent.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("deviceType", 1);
                jsonObject.put("step", mSteps);
                jsonObject.put("calorie", mCalories);
                jsonObject.put("dist", mDistance);
                jsonObject.put("startMinutes", time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            BleLog.d(TAG, "mIDeviceCallback  =" + mIDeviceCallback);
            // Delivered only once a read, write, notify or onServicesDiscovered call has stored a
            // callback; before that the update is dropped.
            if (mIDeviceCallback != null)
                mIDeviceCallback.onParseCallback(0, jsonObject.toString(), true);
        }
    };
    private SleepChangeListener mOnSleepChangeListener = new SleepChangeListener() {
        @Override
        public void onSleepChange() {
            //睡眠监听回调
            mainHandler.sendEmptyMessage(UPDATE_SLEEP_UI_MSG);
        }
    };

    private void querySleepInfo() {
        BleLog.d(TAG, "begin querySleepInfo =");
        // Always today's calendar key, so sleep is reported for the current day only.
        SleepTimeInfo sleepTimeInfo = mySQLOperate.querySleepInfo(CalendarUtils.getCalendar(0));
        BleLog.d(TAG, "querySleepInfo =" + sleepTimeInfo);

        int deep_hour = 0;
        int deep_minute = 0;
        int light_hour = 0;
        int light_minute = 0;
        int sumTime = 0;
        long effectiveDuration = 0;
        double sumHour = 0;
        // With no record every figure stays 0, and the JSON still goes out with all zeros.
        if (sleepTimeInfo != null) {
            int deepSleepTime = sleepTimeInfo.getDeepTime();
            int lightSleepTime = sleepTimeInfo.getLightTime();
            int awakeCount = sleepTimeInfo.getAwakeCount();
            sumTime = sleepTimeInfo.getSleepTotalTime();

            int[] colorArray = sleepTimeInfo.getSleepStatueArray();
            int[] timeArray = sleepTimeInfo.getDurationTimeArray();
            int[] timePointArray = sleepTimeInfo.getTimePointArray();

            Log.d("getSleepInfo", "Calendar=" + CalendarUtils.getCalendar(0) + ",timeArray ="
                    + timeArray + ",timeArray.length =" + timeArray.length
                    + ",colorArray =" + colorArray + ",colorArray.length ="
                    + colorArray.length + ",timePointArray =" + timePointArray
                    + ",timePointArray.length =" + timePointArray.length);

            // sumTime / 60f is a float widened to double, e.g. 450 min → 7.5.
            sumHour = sumTime / 60f;
            DecimalFormat df = new DecimalFormat("0.0");
            deep_hour = deepSleepTime / 60;
            deep_minute = deepSleepTime - (deep_hour * 60);

            light_hour = lightSleepTime / 60;
            light_minute = lightSleepTime - (light_hour * 60);

            String total_hour_str = df.format(sumHour);
            if (total_hour_str.equals("0.0"))
                total_hour_str = "0";

            BleLog.d(TAG, "total_hour_str =" + total_hour_str);
            BleLog.d(TAG, "deep_hour =" + deep_hour + " " + deep_minute + " ");
            BleLog.d(TAG, "light_hour =" + light_hour + " " + light_minute
                    + " ");
            BleLog.d(TAG, "total_hour_str =" + awakeCount);
        } else {
            BleLog.d(TAG, "sleepTimeInfo =" + sleepTimeInfo);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceType", 2);
            // Durations are sent in seconds, e.g. deep 135 min → 2 h 15 min → 7200 + 900 = 8100.
            jsonObject.put("deepSleep", deep_hour * 3600 + deep_minute * 60);
            jsonObject.put("lightSleep", light_hour * 3600 + light_minute * 60);
            // Effective sleep is deep plus light. Since each part is hours plus leftover minutes,
            // this equals (deep + light) × 60 seconds.
            effectiveDuration = deep_hour * 3600 + deep_minute * 60 + light_hour * 3600 + light_minute * 60;
            jsonObject.put("effectDuration", effectiveDuration);
            // duration is a double, e.g. 7.5 h × 3600 = 27000.0 seconds.
            jsonObject.put("duration", sumHour * 3600);
            // Total minus effective sleep, e.g. 450 min total, 135 deep, 270 light → 27000.0 −
            // 24300 = 2700.0 seconds.
            jsonObject.put("takeOff", sumHour * 3600 - effectiveDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mIDeviceCallback != null)
            mIDeviceCallback.onParseCallback(0, jsonObject.toString(), true);

    }

    /**
     * 描述：扫描蓝牙设备
     *
     * @param enable true : 启动  false :  停止
     */
    private void scanLeDevice(boolean enable, long timeout) {
        // Clearing isConnect here means a scan cancels any pending status-39 reconnect from an
        // earlier connectDevice.
        isConnect = false;
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mScanning = false;
                    mBLEServiceOperate.stopLeScan();
                    if (mIScanCallback != null)
                        mIScanCallback.onScanResult(mScanDeviceLists);
                }
            }, timeout);
            mScanning = true;
            mBLEServiceOperate.startLeScan();
        } else {
            // Stops scanning at once; a timeout runnable already posted by an earlier start stays
            // queued.
            mScanning = false;
            mBLEServiceOperate.stopLeScan();
        }
    }

    @Override
    public void LeScanCallback(BluetoothDevice bluetoothDevice, int rssi) {
        BleLog.e(TAG, "bluetoothDevice ================== " + bluetoothDevice.getName());

        // Each scan result is filtered on its own new thread. Names must contain deviceName as a
        // case-sensitive substring.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().contains(deviceName)) {

                    String name = bluetoothDevice.getName();
                    String mac = bluetoothDevice.getAddress();
                    HashMap scanDeviceMap = new HashMap<>();
                    scanDeviceMap.put("device", null);
                    scanDeviceMap.put("name", name);
                    scanDeviceMap.put("mac", mac);
                    // Keyed by "name:mac", so a device seen again keeps its first entry; "device"
                    // is stored as null and only name and MAC are reported.
                    if (!mScanDeviceLists.containsKey(name + ":" + mac)) {
                        mScanDeviceLists.put(name + ":" + mac, scanDeviceMap);
                    }
                }
            }
        }).start();
    }

    @Override
    public void OnDataResult(boolean result, int status, byte[] data) {
        Log.d(TAG, "OnDataResult =" + status);
        if (data != null && data.length > 0) {
            // Each byte becomes two uppercase hex digits, e.g. {0x0A, (byte) 0xFF} → "0AFF"; the
            // dump is logged only.
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X", byteChar));
            Log.d(TAG, "BLE---->APK data =" + stringBuilder.toString());
        }
        // Channel statuses 32, 33 and 34 become handler messages, so the APDU exchange continues
        // on mainHandler's thread.
        if (status == 32) {
            mainHandler.sendEmptyMessage(OPEN_CHANNEL_OK_MSG);
        } else if (status == 33) {
            mainHandler.sendEmptyMessage(CLOSE_CHANNEL_OK_MSG);
        } else if (status == 34) {
            mainHandler.sendEmptyMessage(TEST_CHANNEL_OK_MSG);
        }
    }

    @Override
    public void OnResult(boolean result, int status) {
        BleLog.e(TAG, "result=" + result + ",status=" + status);
        switch (status) {
            // Steps are done, so sleep sync is started 20 ms later; this link follows the step
            // sync that status 8 starts.
            case 2:// 离线计步数据同步成功
                BleLog.e(TAG, "OFFLINE_STEP_SYNC_OK=" + result + ",status=" + status);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWriteCommand.syncAllSleepData();
                    }
                }, 20);
                break;

            case 5:// 离线睡眠数据同步成功

                BleLog.e(TAG, "OFFLINE_SLEEP_SYNC_OK=" + result + ",status=" + status);
                // 更新睡眠历史数据
                mainHandler.sendEmptyMessageDelayed(UPDATE_SLEEP_HISTORY_MSG, 20);

                break;
            // Forwarded to the handler, which stops the RSSI poller and reports a connect failure.
            case 19:// 断开连接
                mainHandler.sendEmptyMessage(DISCONNECT_MSG);
                break;
            // Only success is reported here; data flow begins once the time sync reports status 6.
            case 20: // 连接成功
                if (callback != null) callback.onConnectSuccess(null, 2);
                break;
            case 21: // 摇一摇拍照
                Log.d(TAG, "摇一摇拍照");
                break;
            // First link of the sync chain: services are reported as discovered, then user info is
            // sent 20 ms later and answered with status 8.
            case 6: // 同步时间
                BleLog.e(TAG, "SYNC_TIME_OK=" + result + ",status=" + status);
                if (callback != null) callback.onServicesDiscovered(null, 3);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUserInfo();
                    }
                }, 20);
                break;
            // User info is accepted, so the full step sync is started 20 ms later and later
            // reported as status 2.
            case 8: // 设置注册用户信息
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWriteCommand.syncAllStepData();
                    }
                }, 20);
                break;

            // Statuses 36 and 37 are answered with vibration commands whose arguments are 1 and 5.
            case 36:
                mWriteCommand.sendQQWeChatVibrationCommand(1);

                break;
            case 37:
                mWriteCommand.sendQQWeChatVibrationCommand(5);
                break;

            // Heart-rate sync completion is only logged through RATE_SYNC_FINISH_MSG.
            case 23:
                mainHandler.sendEmptyMessage(RATE_SYNC_FINISH_MSG);
                break;
            // The password statuses 40–43 and the statuses below them are logged only. The
            // messages posted for 45 and 47 have no handler case and end at default.
            case 40: // 没有设置密码，请设置4位数字密码
                Log.d(TAG, "没设置过密码，请设置4位数字密码");
                break;

            case 41: // 已设置过密码，请输入已设置的4位数字密码
                Log.d(TAG, "已设置过密码，请输入已设置的4位数字密码");
                break;

            case 42: // 验证成功或者设置密码成功
                Log.d(TAG, "验证成功或者设置密码成功");
                break;

            case 43: // 验证失败或者设置密码失败，请重新输入4位数字密码，如果已设置过密码，请输入已设置的密码
                Log.d(TAG, "验证失败或者设置密码失败，请重新输入4位数字密码，如果已设置过密码，请输入已设置的密码");
                break;

            case 45: // 游泳数据同步完成
                Log.d(TAG, "游泳数据同步完成");

                mainHandler.sendEmptyMessage(OFFLINE_SWIM_SYNC_OK_MSG);
                break;

            case 44: // 游泳数据同步中
                Log.d(TAG, "游泳数据同步中");
                break;

            case 46: // 血压数据同步中
                Log.d(TAG, "血压数据同步中");

                break;

            case 47: // 血压数据同步完成
                Log.d(TAG, "血压数据同步完成");

                mainHandler.sendEmptyMessage(OFFLINE_BLOOD_PRESSURE_SYNC_OK_MSG);
                break;

            case 55: // 跳绳数据同步中
                Log.d(TAG, "跳绳数据同步中");

                break;

            case 56: // 跳绳数据同步完成
                Log.d(TAG, "跳绳数据同步完成");

                break;

            case 52: // 音乐播放/暂停
                Log.d(TAG, "音乐播放/暂停");
                break;

            case 53: // 音乐下一首
                Log.d(TAG, "音乐下一首");
                break;

            case 54: // 音乐上一首
                Log.d(TAG, "音乐上一首");
                break;

            case 57: // 打开相机OK
                Log.d(TAG, "打开相机ok");
                break;

            case 58: // 关闭相机成功
                Log.d(TAG, "关闭相机ok");
                break;
            default:
                break;
        }
    }

    @Override
    public void OnServerCallback(int status) {
        // Any status posts the same message; the status value itself is only logged.
        Log.d(TAG, "服务器回调 OnServerCallback status =" + status);
        mainHandler.sendEmptyMessage(SERVER_CALL_BACK_OK_MSG);
    }

    @Override
    public void OnServiceStatuslt(int status) {
        BleLog.e(TAG, "=====status=========== " + status);
        // Status 39 acts only while isConnect is set by connectDevice. Clearing it afterwards
        // limits this reconnect to once per connectDevice call, e.g. connectDevice → 39 → connect
        // → isConnect false, so a second 39 does nothing.
        if (status == 39 && isConnect) {
            // Covers a service that was not bound yet when initConnect ran, and registers this
            // object as its ICallback once it exists.
            if (mBluetoothLeService == null) {
                mBluetoothLeService = mBLEServiceOperate.getBleService();
                mBluetoothLeService.setICallback(this);
            }
            mBLEServiceOperate.connect(deviceMac);
            this.isConnect = false;
        }
    }

    @Override
    public void onControlDialCallback(boolean result, int status, int time) {

    }

    @Override
    public void onQueryDialModeCallback(boolean result, int cmd, int model, int alarm) {

    }

    @Override
    public void onCharacteristicWriteCallback(int i) {
        Log.d(TAG, "Write System callback status = " + i);
    }

    @Override
    public void onIbeaconWriteCallback(boolean result, int code, int cmd, String errorMessage) {

    }

    /**
     * Returns null; step and sleep parsing happens in the SDK listeners, which push JSON through
     * mIDeviceCallback instead.
     */
    @Override
    public String parse(int cmd, String data) {
        return null;
    }

    @Override
    @TargetApi(18)
    public void scanBluetooth(IScanCallback mIScanCallback, long timeout) {
        // The list is cleared before scanning starts, so the timeout report holds only devices
        // from this scan.
        this.mIScanCallback = mIScanCallback;
        mScanDeviceLists.clear();
        scanLeDevice(true, timeout);
    }

    @Override
    public void stopScanBluetooth() {
        // Only the state flag is reset here; the scan itself ends through the timeout runnable set
        // up in scanLeDevice.
        bleState = 0;
        BleLog.e(TAG, "stopScanBluetooth 1 ");
    }

    /**
     * Also called from the constructor. It sets up the preferences editor that
     * judgeNewDayWhenResume relies on, and it registers this object as the scan listener.
     */
    public void initSDK() {
        isConnect = false;
        sp = mContext.getSharedPreferences(GlobalVariable.SettingSP, Context.MODE_PRIVATE);
        // The editor created here is what judgeNewDayWhenResume first writes through, so this must
        // run before initConnect.
        editor = sp.edit();
        mBLEServiceOperate = BLEServiceOperate.getInstance(mContext);
        mBLEServiceOperate.isSupportBle4_0();
        // Registers this object so scan results reach LeScanCallback.
        mBLEServiceOperate.setDeviceScanListener(this);
    }


    @Override
    public void connectDevice(MMBleGattCallback callback, IScanCallback mIScanCallback) {
        BleLog.e(TAG, "connextDevice deviceMac====" + deviceMac);
        this.callback = callback;
        this.mIScanCallback = mIScanCallback;
        // Set before initConnect so that a status 39 arriving once the service is ready can retry
        // connect in OnServiceStatuslt.
        isConnect = true;
        initConnect();
        // A local variable shadows the field: it holds only connect's return value for logging,
        // and the field stays true.
        boolean isConnect = mBLEServiceOperate.connect(deviceMac);

        BleLog.e(TAG, "===isConnect====" + isConnect);
    }

    @Override
    public void closeBluetoothGatt() {
        super.closeBluetoothGatt();
        // The superclass closes first, then the RSSI poller stops before the SDK disconnects.
        if (rssiThread != null) rssiThread.interrupt();
        mBLEServiceOperate.disConnect();
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback deviceCallback) {
        // This and the six methods below only store the callback, ignoring any data argument. The
        // latest call wins, and step and sleep JSON go to it.
        this.mIDeviceCallback = deviceCallback;
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback deviceCallback) {
        this.mIDeviceCallback = deviceCallback;
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback deviceCallback, byte[] data) {
        this.mIDeviceCallback = deviceCallback;
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback deviceCallback, byte[] data) {
        this.mIDeviceCallback = deviceCallback;
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback deviceCallback) {
        this.mIDeviceCallback = deviceCallback;
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback deviceCallback) {
        this.mIDeviceCallback = deviceCallback;
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback deviceCallback) {
        this.mIDeviceCallback = deviceCallback;
    }

    @Override
    public void setDevice(String deviceName, String deviceMac) {
        // Calls the superclass, then the local overrides, which set the superclass again and also
        // update the local copies used by scanning and connecting.
        super.setDevice(deviceName, deviceMac);
        BleLog.e(TAG,"deviceName   " + deviceName);
        BleLog.e(TAG,"deviceMac  " + deviceMac);
        this.setDeviceName(deviceName);
        this.setDeviceMac(deviceMac);
    }

    /**
     * 描述：设置个人信息
     */
    public void setUserInfo() {
        // Runs 20 ms after status 6 and needs mWriteCommand from initConnect and the inherited
        // personBean. Height and weight come from personBean; the remaining arguments are fixed
        // values.
        mWriteCommand.sendStepLenAndWeightToBLE(personBean.getHeight(), personBean.getWeight(), 5, 10000, true, true, 150);
    }


    @Override
    public void setDeviceMac(String deviceMac) {
        // The superclass keeps its copy, and the local field is what connectDevice and
        // OnServiceStatuslt read.
        super.setDeviceMac(deviceMac);
        this.deviceMac = deviceMac;
    }

    @Override
    public void setDeviceName(String deviceName) {
        // The local copy is the substring filter LeScanCallback applies to scanned names.
        super.setDeviceName(deviceName);
        this.deviceName = deviceName;
    }

}
