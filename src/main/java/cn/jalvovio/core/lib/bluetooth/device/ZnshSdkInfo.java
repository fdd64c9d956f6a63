/*
 * Bridges a step, sleep and heart-rate SDK's BLE service to the DeviceInfo contract. It scans for
 * devices whose names contain either of two model strings, connects by MAC address, drives the
 * sync sequence the band reports, and turns step and sleep data into JSON for an IDeviceCallback.
 * The constructor runs initSDK, setDevice supplies the address, and connectDevice runs initConnect
 * before connecting; if the service is not ready yet, the isConnect flag lets OnServiceStatuslt
 * finish the connect when status 39 arrives. SDK callbacks mostly post messages or delayed
 * runnables to mainHandler, which runs follow-up commands, RSSI polling and database reads on one
 * looper thread. Scan hits collect in the inherited mScanDeviceLists and are delivered once, when
 * the scan timeout fires.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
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
 * Registers as the scan listener, data callback, server listener and service-status callback of
 * the SDK singletons, so one instance receives scan hits, link and sync results, server replies
 * and service status.
 */
public class ZnshSdkInfo extends DeviceInfo implements DeviceScanInterfacer, ICallback, OnServerCallbackListener, ServiceStatusCallback
{
    private final String TAG = ZnshSdkInfo.class.getSimpleName();

    /**
     * Service operator singleton obtained in initSDK; scanning, connecting and disconnecting all
     * go through it.
     */
    private BLEServiceOperate mBLEServiceOperate;
    private Context mContext;

    /**
     * Hex text that is turned into bytes by WriteCommandToBLE.hexString2Bytes and sent as one APDU
     * when OPEN_CHANNEL_OK_MSG is handled.
     */
    private final String testKey1 = "00a4040008A000000333010101000003330101010000333010101000033301010100003330101010000033301010100333010101000033301010100003330101010000333010101000033301010100003330101010000333010101000033301010100003330101010000333010101000033301010100a4040008A0000003330101010000033301010100003330101010000333010101000033301010100000333010101003330101010000333010101000033301010100003330101010000333010101000033301010100003330101010000333010101000033301010100003330101010000333010101";
    /**
     * Static, unlike the other message codes, but handled by the same switch in mainHandler, so
     * its value must differ from every other case label there.
     */
    private static final int NEW_DAY_MSG = 3;
    /**
     * Local copies kept equal to DeviceInfo's by the setDeviceName and setDeviceMac overrides;
     * deviceMac is the address passed to connect.
     */
    private String deviceName = "";
    private String deviceMac = "";
    private int bleState = 0;
    /**
     * Last step figures reported by the step listener; they persist across callbacks, so a null
     * record resends the previous totals.
     */
    private int mSteps = 0;
    private float mDistance = 0;
    private int mCalories = 0;

    private int mRunSteps;
    private int mRunCalories;
    private float mRunDistance;
    private int mRunDurationTime;
    private int mWalkSteps;
    private int mWalkCalories;
    private float mWalkDistance;
    private int mWalkDurationTime;

    /**
     * Cached service, null until getBleService returns one; initConnect or OnServiceStatuslt
     * stores it.
     */
    private BluetoothLeService mBluetoothLeService;
    private boolean mScanning;
    /**
     * True between connectDevice and the status-39 callback: OnServiceStatuslt connects to
     * deviceMac only while it is set, then clears it. initSDK and scanLeDevice also clear it.
     */
    private boolean isConnect = false;
    private WriteCommandToBLE mWriteCommand;
    private DataProcessing mDataProcessing;

    private UTESQLOperate mySQLOperate;

    private Updates mUpdates;

    /**
     * Both are opened on the settings file in initSDK; judgeNewDayWhenResume writes through
     * editor, so initSDK must run before initConnect.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    /**
     * Receives JSON from the step listener and from querySleepInfo; whichever IDeviceCallback
     * method was called last decides which object it is.
     */
    private IDeviceCallback mIDeviceCallback;
    private IScanCallback mIScanCallback;

    /**
     * Message codes for mainHandler. They are switch labels, so two equal values would fail to
     * compile.
     */
    private final int UPDATE_STEP_UI_MSG = 0;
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
     * Set by connectDevice. The DISCONNECT_MSG case calls it directly, so connectDevice must have
     * run before a disconnect report is posted.
     */
    private MMBleGattCallback callback;
    // Reads the RSSI once a second while a connection is up
    private Thread rssiThread;
    
    /**
     * Passes a null MMBluetooth to the two-argument constructor.
     */
    public ZnshSdkInfo(Context context){
        this(context, null);
    }

    public ZnshSdkInfo(Context context, MMBluetooth mb){
        super(context, mb);
        mContext = context;

        // Runs after super and the field initializers, pushing the empty defaults into DeviceInfo
        // through the overrides so both copies agree before any setDevice call.
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
        // Sets up the shared preferences, the service operator and the scan listener; connection
        // state is built later by initConnect.
        initSDK();
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this object; most follow-up work from the SDK callbacks is posted here and runs
     * in order on that one thread.
     */
    private Handler mainHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case UPDATE_STEP_UI_MSG:
                    break;

                case UPDATE_SLEEP_UI_MSG:
                    querySleepInfo();
                    Log.d("getSleepInfo", "UPDATE_SLEEP_UI_MSG");
                    break;

                case UPDATE_SLEEP_HISTORY_MSG:
                    getSleepHistoryData();
                    break;

                // Posted only by judgeNewDayWhenResume when a single day has passed. It asks the
                // SDK to roll its step and rate tables over.
                case NEW_DAY_MSG: {
                    //to update the sql where is unupload
                    mySQLOperate.updateStepSQL();
                    mySQLOperate.updateRateSQL();
                    mySQLOperate.isDeleteRefreshTable();
                }
                break;

                case UPDATA_REAL_RATE_MSG:
                    break;

                case RATE_SYNC_FINISH_MSG: {
                    // Logs today's heart-rate summary once the band reports the rate sync done
                    // (OnResult type 23).
                    logRateOneDayInfo(CalendarUtils.getCalendar(0));
                    BleLog.i(TAG, "Rate sync finish");
                }
                break;
                case DISCONNECT_MSG:
                    //disconnected
                    BleLog.i(TAG, "disconnect or connect falie", 0);
                    // Stops RSSI polling before reporting the failure, so no readRssi calls follow
                    // the drop.
                    if (rssiThread != null) rssiThread.interrupt();
                    callback.onConnectFailure(null);
                    break;
                case UPDATA_REAL_BLOOD_PRESSURE_MSG:
                    break;
                case OPEN_CHANNEL_OK_MSG:
                    // Converts testKey1 from hex text to bytes and sends it as one APDU over the
                    // channel that just opened; OnDataResult type 0x20 leads here.
                    mWriteCommand.sendAPDUToBLE(WriteCommandToBLE.hexString2Bytes(testKey1));
                    break;

                // setRssiHandler comes first so that readings from readRssi are delivered to
                // mainHandler. Each CONNECTED_MSG replaces the polling thread; DISCONNECT_MSG and
                // closeBluetoothGatt stop it.
                case CONNECTED_MSG:
                    //设置Rssi执行的Handler
                    mBluetoothLeService.setRssiHandler(mainHandler);
                    // Interrupting any earlier poller first means a repeated connect report leaves
                    // one thread running, not two.
                    if (rssiThread != null) rssiThread.interrupt();
                    // 开启线程每1秒读取一次rssi
                    rssiThread = new Thread(new Runnable() {
                        public void run() {
                            // Exits on either form of interruption: this flag check if it arrives
                            // between sleeps, or the InterruptedException if it arrives during the
                            // one-second sleep, which clears the flag and so needs the break.
                            while (!Thread.interrupted()) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    break;
                                }
                                // The null check covers a service that is not yet known; readings
                                // are delivered to mainHandler as set up above.
                                if (null != mBluetoothLeService)
                                    mBluetoothLeService.readRssi();
                            }
                        }
                    });
                    rssiThread.start();
                    break;

                case CLOSE_CHANNEL_OK_MSG:
                    break;
                case TEST_CHANNEL_OK_MSG:
                    // Closing the channel after type 0x22 ends the open, send, close sequence
                    // begun by OnDataResult type 0x20.
                    mWriteCommand.closeBLEchannel();
                    break;
                case OFFLINE_SWIM_SYNC_OK_MSG:
                    break;
                case SERVER_CALL_BACK_OK_MSG:
                    // Cancels any pending post of mDialogServerRunnable before acting on the
                    // reply.
                    if (mDialogServerRunnable != null) {
                        mainHandler.removeCallbacks(mDialogServerRunnable);
                    }
                    sp = mContext.getSharedPreferences(GlobalVariable.SettingSP, Context.MODE_PRIVATE);
                    // A missing key yields "0" as the local version name, which is handed to
                    // getBLEVersionStatus; the resulting status is only logged.
                    String img_local_version_name = sp.getString("img_local_version_name", "0");
                    int versionStatus = mUpdates.getBLEVersionStatus(img_local_version_name);
                    Log.d(TAG, "固件升级 VersionStatus =" + versionStatus);
                    break;
                case OFFLINE_BLOOD_PRESSURE_SYNC_OK_MSG:
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Compares today's day-of-year with the one stored on the last run and picks one of three
     * paths. Example: stored 100 and today 101 posts NEW_DAY_MSG; stored 100 and today 104 writes
     * the last stored day's steps and clears the hourly step keys; stored 365 and today 1 takes
     * the NEW_DAY_MSG path because currentDay is 1. Both changed-day paths then store today as the
     * new last day.
     */
    private void judgeNewDayWhenResume(){
        SharedPreferences sp = mContext.getSharedPreferences(GlobalVariable.SettingSP, Context.MODE_PRIVATE);
        // first_open_apk is read before it is cleared, so only the very first call takes the
        // seeding branch; the flag is written through the editor created in initSDK.
        boolean first_open = sp.getBoolean("first_open_apk", true);
        editor.putBoolean("first_open_apk", false);
        editor.commit();
        int last_day_number = sp.getInt("last_day_number", 0);
        // This fallback applies only if the key was never written.
        String last_day_calendar = sp.getString("last_day_calendar", "20101201");

        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        String currentDayCalendar = CalendarUtils.getCalendar(0);

        // On the first run there is no earlier day to compare with, so today is stored and nothing
        // is rolled over.
        if (first_open) {
            editor = sp.edit();
            editor.putInt("last_day_number", currentDay);
            editor.putString("last_day_calendar", currentDayCalendar);
            editor.commit();

        }
        else if (currentDay != last_day_number) {
            // The currentDay != 1 test sends the first day of a year down the single-day path
            // whatever the stored value, since day-of-year restarts there.
            if ((last_day_number + 1 != currentDay) && (currentDay != 1)) {
                //当时间间隔超过一天
                mySQLOperate.insertLastDayStepSQL(last_day_calendar);
                mySQLOperate.querySleepInfo(CalendarUtils.getCalendar(0));
                editor.putInt("unfinish_hour_step", 0);
                editor.putInt("unfinish_hour_value", 0);
                editor.putInt("last_hour_step", 0);
                editor.commit();
            }
            else {
                // The rollover runs later on mainHandler, after the new last day has been
                // committed below.
                mainHandler.sendEmptyMessage(NEW_DAY_MSG);
            }
            editor.putInt("last_day_number", currentDay);
            editor.putString("last_day_calendar", currentDayCalendar);
            editor.commit();
        }
        else {
            Log.d("b1offline", "currentDay == lastDay");
        }
    }

    /**
     * Reads the one-day rate summary for the given calendar string and logs its four values; a
     * null row logs nothing.
     */
    private void logRateOneDayInfo(String calendar) {
        RateOneDayInfo rateInfo = UTESQLOperate.getInstance(mContext).queryRateOneDayMainInfo(calendar);
        if(rateInfo!=null){
            int currentRate = rateInfo.getCurrentRate();
            int lowestRate = rateInfo.getLowestRate();
            int averageRate = rateInfo.getVerageRate();
            int highestRate = rateInfo.getHighestRate();

            BleLog.e(TAG,"===mSwimInfo.getSwimTime()===="+currentRate);
            BleLog.e(TAG,"===mSwimInfo.averageValue()===="+averageRate);
            BleLog.e(TAG,"===mSwimInfo.highestValue()===="+highestRate);
            BleLog.e(TAG,"===mSwimInfo.lowestValue()===="+lowestRate);
        }
    }

    /***
     * 获取当天日期，格式为yyyyMMdd
     */
    private String getDate(){
        Date d = new Date();
        // SimpleDateFormat uses the default time zone and locale, so the eight digits describe the
        // local day.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        String s = sf.format(d);
        BleLog.e(TAG, "格式化后的日期：" + s);
        return s ;
    }

    /**
     * Reads three fixed days from the SDK database and breaks down only the first; the other two
     * are only logged as objects.
     */
    private void getSleepHistoryData() {
        SleepTimeInfo sleepTimeInfo1 = mySQLOperate.querySleepInfo("20170731");
        SleepTimeInfo sleepTimeInfo2 = mySQLOperate.querySleepInfo("20170730");
        SleepTimeInfo sleepTimeInfo3 = mySQLOperate.querySleepInfo("20170728");

        BleLog.d(TAG, "sleepTimeInfo1 =" + sleepTimeInfo1);
        BleLog.d(TAG, "sleepTimeInfo2 =" + sleepTimeInfo2);
        BleLog.d(TAG, "sleepTimeInfo3 =" + sleepTimeInfo3);

        if (sleepTimeInfo1 != null) {
            int deepTime = sleepTimeInfo1.getDeepTime();
            int lightTime = sleepTimeInfo1.getLightTime();
            int awakeCount = sleepTimeInfo1.getAwakeCount();
            int sleepTotalTime = sleepTimeInfo1.getSleepTotalTime();
            //睡眠状态的集合
            int[] colorArray = sleepTimeInfo1.getSleepStatueArray();
            //各睡眠状态的持续时长
            int[] timeArray = sleepTimeInfo1.getDurationTimeArray();
            //各睡眠状态的时间点
            int[] timePointArray = sleepTimeInfo1.getTimePointArray();
            BleLog.d(TAG, "Calendar1=20170730" + ",timeArray =" + timeArray + ",timeArray.length =" + timeArray.length + ",colorArray =" + colorArray + ",colorArray.length =" + colorArray.length + ",timePointArray =" + timePointArray + ",timePointArray.length =" + timePointArray.length);
            /**
             *  转换睡眠数据的格式 72分钟转为1H12m
             */
            DecimalFormat df = new DecimalFormat("0.0");
            // Integer division splits minutes into hours and a remainder: 135 minutes gives 2
            // hours and 15 minutes.
            int deep_hour = deepTime / 60;
            int deep_minutes = deepTime - deep_hour * 60;

            int light_hour = lightTime / 60;
            int light_minutes = lightTime - light_hour * 60;

            // Total minutes become fractional hours, formatted to one decimal with DecimalFormat's
            // default half-even rounding: 450 gives 7.5, and 435 (7.25) gives 7.2.
            float valueTime = (sleepTotalTime) / 60f;
            String total_hour_str = df.format(valueTime);
            // A zero total shows as "0" instead of "0.0".
            if (total_hour_str.equals("0.0")) {
                total_hour_str = "0";
            }
            BleLog.d(TAG, "total_hour_str1 =" + total_hour_str);
            BleLog.d(TAG, "deep_hour1 =" + deep_hour + " " + deep_minutes + " ");
            BleLog.d(TAG, "light_hour1 =" + light_hour + " " + light_minutes + " ");
            BleLog.d(TAG, "total_hour_str1 =" + awakeCount);
        }
        else {
            BleLog.d(TAG, "sleepTimeInfo1 =" + sleepTimeInfo1);
        }
    }

    /**
     * Order matters here. mySQLOperate and the service must exist before judgeNewDayWhenResume
     * runs last. ICallback is attached only when the service already exists, and otherwise
     * OnServiceStatuslt attaches it. This runs on every connectDevice call.
     */
    private void initConnect() {
        //初始化数据库
        mySQLOperate = UTESQLOperate.getInstance(mContext);

        // 该接口只是设置蓝牙服务的回调接口
        mBLEServiceOperate.setServiceStatusCallback(this);
        // 获取服务实例
        mBluetoothLeService = mBLEServiceOperate.getBleService();
        if (null != mBluetoothLeService) {
            //该接口实现数据的通信，接收设备返回的数据
            mBluetoothLeService.setICallback(this);
        }
        // Registers mReceiver for the battery and firmware-version actions on every call.
        registerReceiver();

        mWriteCommand = WriteCommandToBLE.getInstance(mContext);

        //注册系列升级localBroadcastReceiver
        mUpdates = Updates.getInstance(mContext);
        // Updates gets mainHandler and, below, this object as its server listener, so a server
        // reply ends up as SERVER_CALL_BACK_OK_MSG on that handler.
        mUpdates.setHandler(mainHandler);
        mUpdates.registerBroadcastReceiver();
        //注册服务器回调OnServerCallbackListener
        mUpdates.setOnServerCallbackListener(this);
        BleLog.d(TAG, "initSdk   mUpdates  =" + mUpdates);

        // Step changes reach mOnStepChangeListener directly, while sleep changes only post
        // UPDATE_SLEEP_UI_MSG.
        mDataProcessing = DataProcessing.getInstance(mContext);
        // 步数变化的回调
        mDataProcessing.setOnStepChangeListener(mOnStepChangeListener);
        // 睡眠状态改变的回调
        mDataProcessing.setOnSleepChangeListener(mOnSleepChangeListener);

        judgeNewDayWhenResume();
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GlobalVariable.READ_BATTERY_ACTION);
        intentFilter.addAction(GlobalVariable.READ_BLE_VERSION_ACTION);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * 电量与固件版本广播的接收器
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Builds the sleep JSON sent to mIDeviceCallback from today's SDK record, with durations in
     * seconds. Example: deep 135 min, light 200 min and total 360 min give deepSleep 8100,
     * lightSleep 12000, effectDuration 20100, duration 21600.0 and takeOff 1500.0. With no record
     * every field is zero and the JSON is still sent.
     */
    private void querySleepInfo() {
        BleLog.d(TAG, "begin querySleepInfo =");
        SleepTimeInfo sleepTimeInfo = mySQLOperate.querySleepInfo(CalendarUtils.getCalendar(0));
        BleLog.d(TAG, "querySleepInfo =" + sleepTimeInfo);

        int deep_hour = 0;
        int deep_minutes = 0;
        int light_hour = 0;
        int light_minutes = 0;
        // Fractional hours of total sleep, later scaled by 3600, which is why duration and takeOff
        // are written as decimals while the other fields are whole seconds.
        double haveSleptTime = 0;

        if (sleepTimeInfo != null) {
            int deepTime = sleepTimeInfo.getDeepTime();
            int lightTime = sleepTimeInfo.getLightTime();
            int awakeCount = sleepTimeInfo.getAwakeCount();
            int sleepTotalTime = sleepTimeInfo.getSleepTotalTime();
            //睡眠状态的集合
            int[] colorArray = sleepTimeInfo.getSleepStatueArray();
            //各睡眠状态的持续时长
            int[] timeArray = sleepTimeInfo.getDurationTimeArray();
            //各睡眠状态的时间点
            int[] timePointArray = sleepTimeInfo.getTimePointArray();
            Log.d("getSleepInfo", "Calendar=" + CalendarUtils.getCalendar(0) + ",timeArray =" + timeArray + ",timeArray.length =" + timeArray.length + ",colorArray =" + colorArray + ",colorArray.length =" + colorArray.length + ",timePointArray =" + timePointArray + ",timePointArray.length =" + timePointArray.length);
            /**
             * 计算睡眠总时长
             */
            float valueTime = (sleepTotalTime) / 60f;
            haveSleptTime = valueTime;
            DecimalFormat df = new DecimalFormat("0.0");

            // Splitting into hours and minutes and rebuilding seconds below gives deepTime times
            // 60, the same whole-minute value.
            deep_hour = deepTime / 60;
            deep_minutes = deepTime - deep_hour * 60;

            light_hour = lightTime / 60;
            light_minutes = lightTime - light_hour * 60;

            String total_hour_str = df.format(valueTime);
            if (total_hour_str.equals("0.0")) {
                total_hour_str = "0";
            }
            BleLog.d(TAG, "total_hour_str =" + total_hour_str);
            BleLog.d(TAG, "deep_hour =" + deep_hour + " " + deep_minutes + " ");
            BleLog.d(TAG, "light_hour =" + light_hour + " " + light_minutes + " ");
            BleLog.d(TAG, "total_hour_str =" + awakeCount);
        }
        else {
            BleLog.d(TAG, "sleepTimeInfo =" + sleepTimeInfo);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("deviceType", 2);
            json.put("deepSleep", deep_hour * 3600 + deep_minutes * 60);
            json.put("lightSleep", light_hour * 3600 + light_minutes * 60);
            // Summed in int, then widened to long: the deep plus light seconds.
            long effectDuration = light_hour * 3600 + light_minutes * 60 + deep_hour * 3600 + deep_minutes * 60;
            json.put("effectDuration", effectDuration);
            json.put("duration", haveSleptTime * 3600);
            // The part of total sleep not counted as deep or light; it goes negative if the
            // record's total is smaller than deep plus light.
            json.put("takeOff", haveSleptTime * 3600 - effectDuration);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Result code 0 and true are passed unchanged for every sleep report.
        if (mIDeviceCallback != null) {
            mIDeviceCallback.onParseCallback(0, json.toString(), true);
        }
    }

    /**
     * With enable true, starts a scan and schedules its end on mainHandler after timeout
     * milliseconds, when the scan stops and the collected map goes to mIScanCallback; with enable
     * false it stops at once and no result is delivered.
     */
    private void scanLeDevice(final boolean enable, long timeout) {
        // Clearing isConnect keeps a status-39 report during the scan from starting a connection.
        isConnect = false;
        if(enable) {
            // Each call with enable true schedules one such stop-and-deliver runnable of its own.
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
        }else{
            mScanning = false;
            mBLEServiceOperate.stopLeScan();
        }
    }


    /**
     * Receives each advertisement from the SDK scan. A worker thread records devices whose names
     * contain either model string into mScanDeviceLists, keyed as name:mac, so a device seen again
     * keeps its first entry.
     */
    public void LeScanCallback(final BluetoothDevice bluetoothDevice, int rssi) {
        BleLog.e(TAG,"bluetoothDevice ================== "+bluetoothDevice.getName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bluetoothDevice != null && bluetoothDevice.getName() != null && (bluetoothDevice.getName().contains("M6") || bluetoothDevice.getName().contains("MH28B"))) {
                    String device_name = bluetoothDevice.getName();
                    String device_address = bluetoothDevice.getAddress();

                    HashMap<String, Object> map = new HashMap<>();
                    // No BluetoothDevice object is stored; consumers get only the name and the
                    // address.
                    map.put("device", null);
                    map.put("name", device_name);
                    map.put("mac", device_address);
                    if (!mScanDeviceLists.containsKey(device_name + ":" + device_address)) {
                        mScanDeviceLists.put(device_name + ":" + device_address, map);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onIbeaconWriteCallback(boolean is_success, int type, int location, String tag) {

    }

    /**
     * Logs the payload as hex, two digits per byte, then maps the three channel result types to
     * mainHandler messages; other types are only logged.
     */
    @Override
    public void OnDataResult(boolean succeed, int type, byte[] data) {
        Log.d(TAG, "OnDataResult =" + type);
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            // The %02X format prints a byte in unsigned two-digit form, so bytes 0x0A and -1 print
            // as 0AFF.
            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02X", byteChar));
            }
            Log.d(TAG, "BLE---->APK data =" + stringBuilder.toString());
        }

        if (type == 0x20) {
            //open channel  success
            mainHandler.sendEmptyMessage(OPEN_CHANNEL_OK_MSG);
        }
        else if (type == 0x21) {
            //close channel  success
            mainHandler.sendEmptyMessage(CLOSE_CHANNEL_OK_MSG);
        }
        else if (type == 0x22) {
            mainHandler.sendEmptyMessage(TEST_CHANNEL_OK_MSG);
        }
    }

    public void onCharacteristicWriteCallback(int status) {
        Log.d(TAG, "Write System callback status = " + status);
    }

    @Override
    public void onControlDialCallback(boolean b, int i, int i2) {

    }

    @Override
    public void onQueryDialModeCallback(boolean b, int i, int i2, int i3) {

    }

    /**
     * Dispatches the SDK's numeric result types. Type 20 reports success, starts RSSI polling and
     * queries the password status 600 ms later; type 6 reports services and sends user info; type
     * 8 starts the step sync, type 2 then starts the sleep sync, and type 5 queues the sleep
     * history readout. Many types are only logged, and succeed is logged but does not change the
     * path taken.
     */
    @Override
    public void OnResult(boolean succeed, int type) {
        BleLog.e(TAG, "result=" + succeed+",status="+type);

        switch (type) {
            // 连接断开
            case 19: {
                mainHandler.sendEmptyMessage(DISCONNECT_MSG);
            }
            break;

            // 连接成功
            case 20: {
                // Skips the success report when connectDevice has not set a callback.
                if (callback != null) {
                    callback.onConnectSuccess(null, BluetoothGatt.STATE_CONNECTED);
                }
                //连接成功之后开始读取rssi
                mainHandler.sendEmptyMessage(CONNECTED_MSG);

                // Queued after CONNECTED_MSG, so RSSI polling has started before the password
                // query goes out.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWriteCommand.sendToQueryPasswardStatus();
                    }
                }, 600);
            }
            break;

            //时间同步完成之后设置个人信息
            case 6: {
                BleLog.e(TAG, "SYNC_TIME_OK=" + succeed+",status="+type);
                if (callback != null) {
                    // Reports discovery with a null gatt and status 3; the 20 ms posts here and
                    // below move the next command onto mainHandler instead of sending it from
                    // inside the SDK callback.
                    callback.onServicesDiscovered(null, 3);
                }
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUserInfo();
                    }
                }, 20);
            }
            break;

            // 同步全部步数数据
            case 8: {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWriteCommand.syncAllStepData();
                    }
                }, 20);
            }

            break;

            // 离线步数同步完成，接着同步睡眠数据
            case 2: {
                BleLog.e(TAG, "OFFLINE_STEP_SYNC_OK=" + succeed+",status="+type);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWriteCommand.syncAllSleepData();
                    }
                }, 20);
            }
            break;

            // 离线睡眠同步完成
            case 5: {
                BleLog.e(TAG, "OFFLINE_SLEEP_SYNC_OK=" + succeed+",status="+type);
                // Queues getSleepHistoryData, which reads stored records rather than anything
                // carried by this result.
                mainHandler.sendEmptyMessageDelayed(UPDATE_SLEEP_HISTORY_MSG, 20);
            }
            break;

            // Types 36 and 37 each answer with a vibration command, with arguments 1 and 5
            // respectively.
            case 36: {
                mWriteCommand.sendQQWeChatVibrationCommand(1);
            }
            break;

            case 37: {
                mWriteCommand.sendQQWeChatVibrationCommand(5);
            }
            break;

            case 0x28: {
                //没设置过密码，请设置4位数字密码
                Log.d(TAG, "没设置过密码，请设置4位数字密码");
            }
            break;

            case 0x29: {
                //已设置过密码，请输入已设置的4位数字密码
                Log.d(TAG, "已设置过密码，请输入已设置的4位数字密码");
            }
            break;

            case 0x2a: {
                //验证成功或者设置密码成功
                Log.d(TAG, "验证成功或者设置密码成功");
            }
            break;

            case 0x2b: {
                //验证失败或者设置密码失败，请重新输入4位数字密码，如果已设置过密码，请输入已设置的密码
                Log.d(TAG, "验证失败或者设置密码失败，请重新输入4位数字密码，如果已设置过密码，请输入已设置的密码");
            }
            break;

            case 21: {
                //摇一摇拍照
                Log.d(TAG, "摇一摇拍照");
            }
            break;

            // Leads to logRateOneDayInfo for today by way of RATE_SYNC_FINISH_MSG.
            case 23: {

                //心跳同步完成
                mainHandler.sendEmptyMessage(RATE_SYNC_FINISH_MSG);
            }
            break;

            case 46: {
                Log.d(TAG, "血压数据同步中");
            }
            break;

            case 47: {
                Log.d(TAG, "血压数据同步完成");
                mainHandler.sendEmptyMessage(OFFLINE_BLOOD_PRESSURE_SYNC_OK_MSG);

            }
            break;

            case 54: {
                //音乐单曲模式下切换音乐
                Log.d(TAG, "音乐上一首");

            }
            break;

            case 53: {
                //音乐单曲模式下切换音乐
                Log.d(TAG, "音乐下一首");
            }
            break;

            case 52: {
                //音乐播放/暂停
                Log.d(TAG, "音乐播放/暂停");
            }
            break;

            case 55: {
                //跳绳数据同步中
                Log.d(TAG, "跳绳数据同步中");
            }
            break;

            case 56: {
                //跳绳数据同步完成
                Log.d(TAG, "跳绳数据同步完成");
            }
            break;
            case 57: {
                //打开相机ok
                Log.d(TAG, "打开相机ok");
            }
            break;
            case 58: {
                //关闭相机ok
                Log.d(TAG, "关闭相机ok");
            }
            break;

            case 44:
                Log.d(TAG, "游泳数据同步中");
                break;

            case 45:
                Log.d(TAG, "游泳数据同步完成");
                mainHandler.sendEmptyMessage(OFFLINE_SWIM_SYNC_OK_MSG);
                break;

            default:
                break;
        }
    }

    /**
     * Every response status posts the same message; the status itself is only logged.
     */
    @Override
    public void OnServerCallback(int response_status) {
        Log.d(TAG, "服务器回调 OnServerCallback status =" + response_status);
        mainHandler.sendEmptyMessage(SERVER_CALL_BACK_OK_MSG);
    }

    /**
     * Completes a pending connectDevice once the service operator reports status 39. It fetches
     * the service if none is cached, attaches this as ICallback, connects to deviceMac and clears
     * isConnect so that later status reports do not reconnect. Other statuses are only logged.
     */
    public void OnServiceStatuslt(int status) {
        BleLog.e(TAG,"=====status=========== "+status);

        // 蓝牙服务就绪后，若正在连接则发起连接
        if (status == 39) {
            if ( isConnect) {
                // 生成一个BluetoothLeService对象
                if (null == mBluetoothLeService) {
                    // Covers the case where initConnect ran before the service existed and so
                    // could not attach the callback.
                    mBluetoothLeService = mBLEServiceOperate.getBleService();
                    mBluetoothLeService.setICallback(this);
                }
                // 连接设备

                mBLEServiceOperate.connect(deviceMac);
                isConnect = false;
            }
        }
    }


    @Override
    public void stopScanBluetooth() {
        // Records only the disconnected state in bleState; it does not call stopLeScan, so the
        // timed stop in scanLeDevice still ends the scan.
        bleState = BluetoothProfile.STATE_DISCONNECTED;
        BleLog.e(TAG,"stopScanBluetooth 1 ");
    }

    @Override
    @TargetApi(18)
    public void scanBluetooth(IScanCallback iScanCallback, long timeout) {
        mIScanCallback = iScanCallback;

        // Clearing first means the timeout delivers only devices seen in this scan.
        mScanDeviceLists.clear();

        scanLeDevice(true, timeout);
    }

    @Override
    public void connectDevice(MMBleGattCallback callback, IScanCallback iScanCallback) {
        // deviceMac must already be set through setDevice or setDeviceMac; both this call and
        // OnServiceStatuslt use it.
        BleLog.e(TAG,"connextDevice deviceMac===="+deviceMac);
        this.callback = callback;
        mIScanCallback = iScanCallback;

        // Set before initConnect so that a status-39 report triggered during setup finds the
        // request pending.
        isConnect = true;
        initConnect();

        // This local hides the field; it holds connect's return value and is only logged, so the
        // field stays true until OnServiceStatuslt clears it.
        boolean isConnect = mBLEServiceOperate.connect(deviceMac);
        BleLog.e(TAG,"===isConnect===="+isConnect);
    }

    @Override
    public void closeBluetoothGatt() {
        // Runs the base cleanup first, then stops RSSI polling before asking the service operator
        // to disconnect.
        super.closeBluetoothGatt();

        if (rssiThread != null) rssiThread.interrupt();
        mBLEServiceOperate.disConnect();
    }
    //----------------------------------------------------------------------
    @Override
    public void onServicesDiscovered(IDeviceCallback iDeviceCallback) {
        // Like the other IDeviceCallback methods below, this only stores the callback; data
        // reaches it later through onParseCallback from the step and sleep paths.
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback iDeviceCallback, byte[] values) {
        // The values array is not sent from here; commands to the band go through mWriteCommand.
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback iDeviceCallback, byte[] values) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void setDevice(String name, String address){
        // The base setter runs first, then the overrides below set the base values again and
        // update the local copies used for connecting.
        super.setDevice( name, address);
        BleLog.e(TAG, "deviceName   " + name);
        BleLog.e(TAG, "deviceMac  " + address);
        setDeviceName(name);
        setDeviceMac(address);
    }

    @Override
    public void setDeviceName(String deviceName){
        super.setDeviceName( deviceName);
        this.deviceName = deviceName;
    }

    @Override
    public void setDeviceMac(String deviceMac){
        super.setDeviceMac( deviceMac);
        this.deviceMac = deviceMac;
    }
    /**
     * Returns null for any input; results are pushed as JSON through mIDeviceCallback instead.
     */
    @Override
    public String parse(int type, String content) {
        return null;
    }

    /**
     * Called from the constructor. It must run before initConnect because judgeNewDayWhenResume
     * writes through editor.
     */
    public void initSDK() {
        isConnect = false;

        sp = mContext.getSharedPreferences(GlobalVariable.SettingSP, Context.MODE_PRIVATE);
        editor = sp.edit();

        // Setting this object as the scan listener here means LeScanCallback is already registered
        // before any scan starts.
        mBLEServiceOperate = BLEServiceOperate.getInstance(mContext);
        mBLEServiceOperate.isSupportBle4_0();
        // 设置设备扫描的回调接口  设置完成之后，连接设备之前的回调数据就在 LeScanCallback()方法返回
        mBLEServiceOperate.setDeviceScanListener(this);
    }

    /**
     * 运动数据回调函数，返回当前的步数、距离和卡路里等数据
     */
    private StepChangeListener mOnStepChangeListener = new StepChangeListener() {
        // Copies every field from the SDK's daily record, then sends deviceType 1 JSON. Example:
        // 4200 steps, distance 2.5 and 150 calories give step 4200, calorie 150, dist 2.5 and the
        // record's calendar string under startMinutes.
        @Override
        public void onStepChange(StepOneDayAllInfo mStepOneDayAllInfo) {
            BleLog.d(TAG, "mOnStepChangeListener StepOneDayAllInfo =" + mStepOneDayAllInfo);

            // Stays empty when the record is null, so startMinutes is then empty while the numbers
            // repeat the last values.
            String date = "";
            if (mStepOneDayAllInfo != null) {
                mSteps = mStepOneDayAllInfo.getStep();
                mDistance = mStepOneDayAllInfo.getDistance();
                mCalories = mStepOneDayAllInfo.getCalories();
                mRunSteps = mStepOneDayAllInfo.getRunSteps();
                mRunCalories = mStepOneDayAllInfo.getRunCalories();
                mRunDistance = mStepOneDayAllInfo.getRunDistance();
                mRunDurationTime = mStepOneDayAllInfo.getRunDurationTime();
                mWalkSteps = mStepOneDayAllInfo.getWalkSteps();
                mWalkCalories = mStepOneDayAllInfo.getWalkCalories();
                mWalkDistance = mStepOneDayAllInfo.getWalkDistance();
                mWalkDurationTime = mStepOneDayAllInfo.getWalkDurationTime();
                date = mStepOneDayAllInfo.getCalendar();
            }

            Log.d("onStepHandler", "mSteps =" + mSteps + ",mDistance =" + mDistance + ",mCalories =" + mCalories +
                    ",mRunSteps =" + mRunSteps + ",mRunCalories =" + mRunCalories + ",mRunDistance =" + mRunDistance +
                    ",mRunDurationTime =" + mRunDurationTime + ",mWalkSteps =" + mWalkSteps + ",mWalkCalories =" + mWalkCalories +
                    ",mWalkDistance =" + mWalkDistance + ",mWalkDurationTime =" + mWalkDurationTime + ",date =" + date);

            JSONObject json = new JSONObject();
            try {
                json.put("deviceType", 1);
                json.put("step", mSteps);
                json.put("calorie",mCalories);
                json.put("dist",mDistance);
                json.put("startMinutes",date);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            BleLog.d(TAG, "mIDeviceCallback  =" + mIDeviceCallback);
            // Nothing is sent until one of the IDeviceCallback setters has run.
            if (mIDeviceCallback != null) {
                mIDeviceCallback.onParseCallback(0, json.toString(), true);
            }
        }
    };

    private SleepChangeListener mOnSleepChangeListener = new SleepChangeListener() {
        @Override
        public void onSleepChange() {
            // Defers the database read to mainHandler, where querySleepInfo builds and sends the
            // sleep JSON.
            mainHandler.sendEmptyMessage(UPDATE_SLEEP_UI_MSG);
        }
    };


    public void setUserInfo() {
        // Height and weight come from personBean in DeviceInfo, and the other five arguments are
        // fixed. OnResult type 6 runs this 20 ms after it arrives.
        mWriteCommand.sendStepLenAndWeightToBLE(personBean.getHeight(), personBean.getWeight(), 5, 10000,
                true,
                true,
                150);
    }

    private Runnable mDialogServerRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes any further pending posts of this runnable from mainHandler;
            // SERVER_CALL_BACK_OK_MSG removes it the same way.
            mainHandler.removeCallbacks(mDialogServerRunnable);

        }
    };
}
