/*
 * Connects to a wrist band and reads it through the LDLKLBandControllerAdapter. scanBluetooth
 * collects nearby devices whose names contain "B3" for a fixed period, and setDevice then fixes
 * the MAC that connectDevice hands to the adapter. When the adapter reports success with code 1,
 * connectDevice tells the MMBleGattCallback that the link is up and starts a worker thread that
 * runs getData. getData pulls the current sleep record, sport record and heart rate and sends each
 * one as a JSON string to the stored IDeviceCallback. The read, write and notification methods
 * that take a callback only record that IDeviceCallback, so one of them must be called before
 * getData runs or getData's results reach no one.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.fenvetix.platform.device.entity.SportsRecord;
import com.fenvetix.platform.watch.listener.LKLDeviceConnectListener;
import com.landicorp.android.landibandb3sdk.bean.LDSleepRecord;
import com.landicorp.android.landibandb3sdk.bean.LDSportRecord;
import com.landicorp.android.ldlklsdkcontroller.LDLKLBandControllerAdapter;
import com.landicorp.android.ldlklsdkcontroller.decoder.LDSportRecordLKLDecorator;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FenvetixMeSdkInfo extends DeviceInfo {

    private final String TAG = FenvetixMeSdkInfo.class.getSimpleName();
    private Context mContext;
    private String deviceName = "FenvetixB3";
    /**
     * Local copy of the MAC, kept equal to the base class copy by setDeviceMac. connectDevice
     * sends it to the adapter as "btaddr", so it must be set through setDevice or setDeviceMac
     * before connecting.
     */
    private String deviceMac = "";
    private int bleState = 0;//0 断开 2 正在连接
    /**
     * Main-thread handler that scanBluetooth uses to stop the scan and report the results once the
     * scan period has passed.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BluetoothManager bluetoothManager;
    private MMBleGattCallback callback;
    private IScanCallback mIScanCallback;
    /**
     * The only receiver of getData's JSON output. Each callback-taking method below replaces it,
     * so the callback from the last of those calls gets the data.
     */
    private IDeviceCallback mIDeviceCallback;
    /**
     * Created in the constructor and created again by connectDevice if it is null.
     * closeBluetoothGatt disconnects it but keeps the instance, so a later connectDevice reuses
     * it.
     */
    private LDLKLBandControllerAdapter mLDLKLBandControllerAdapter;

    public FenvetixMeSdkInfo(Context context) {
        this(context, null);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public FenvetixMeSdkInfo(Context context, MMBluetooth bluetooth) {
        super(context, bluetooth);
        this.mContext = context;
        // Field initializers have already run by this point, so the default name "FenvetixB3" and
        // the empty MAC are pushed into the base class here.
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);
        // bluetoothManager is used only by scanBluetooth, to get the adapter for the LE scan.
        bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mLDLKLBandControllerAdapter = new LDLKLBandControllerAdapter(context.getApplicationContext());
    }

    @Override
    public void closeBluetoothGatt() {
        super.closeBluetoothGatt();
        if (mLDLKLBandControllerAdapter != null) {
            // The adapter disconnect runs on a new thread, so closeBluetoothGatt returns without
            // waiting for it to finish.
            new Thread() {
                public void run() {
                    super.run();
                    mLDLKLBandControllerAdapter.disConnect();
                }
            }.start();
        }
    }

    //连接蓝牙设备
    public void connectDevice(final MMBleGattCallback callback, IScanCallback mIScanCallback) {
        BleLog.e(TAG, "connextDevice deviceMac====" + deviceMac);
        this.callback = callback;
        this.mIScanCallback = mIScanCallback;
        // Marks the band as connecting before the asynchronous connect. The listener below never
        // changes bleState, so it stays 2 after both success and failure.
        bleState = 2;
        try {
            if (mLDLKLBandControllerAdapter == null) {
                mLDLKLBandControllerAdapter = new LDLKLBandControllerAdapter(mContext.getApplicationContext());

            }
            // The connect parameters carry only the band address, under the key "btaddr". Before
            // setDevice has been called, this is the empty string default.
            HashMap map = new HashMap();
            map.put("btaddr", deviceMac);//手环蓝牙地址

            mLDLKLBandControllerAdapter.setConnectParams(map);
            mLDLKLBandControllerAdapter.connectBLEBlueTooth(new LKLDeviceConnectListener() {
                @Override
                public void connectResult(boolean success, int code) {
                    if (success) {//蓝牙连接成功
                        BleLog.e(TAG, "蓝牙连接成功,code:" + code);
                        // Only code 1 counts as a finished connection. A success with any other
                        // code is logged but reports nothing to the callback and starts no data
                        // read.
                        if (code == 1) {
                            if (callback != null) {
                                // The gatt argument is always null on this path, and the status
                                // values 2 and 3 are fixed. Receivers get no BluetoothGatt from
                                // this class.
                                callback.onConnectSuccess(null, 2);
                                callback.onServicesDiscovered(null, 3);
                            }
                            //从这里开始可以调用其他方法了
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    getData();
                                }
                            }).start();
                        }
                    } else {//蓝牙连接失败
                        BleLog.e(TAG, "蓝牙连接失败,code:" + code);
                        if (callback != null) {
                            // A failed connect gives the callback only a null gatt. The failure
                            // code is only logged.
                            callback.onConnectFailure(null);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // An exception while setting up or starting the connection is only printed, so the
            // callback gets neither a success nor a failure in that case.
            e.printStackTrace();
        }
    }

    /**
     * 监听Characteristic变化
     *
     * @param callback
     */
    public void enableNotificationOfCharacteristic(IDeviceCallback callback) {
        // Only stores the callback that getData reports to; this method enables no notification
        // itself.
        this.mIDeviceCallback = callback;
    }

    /**
     * 监听Descriptor变化
     *
     * @param callback
     */
    public void enableNotificationOfDescriptor(IDeviceCallback callback) {
        // Same as above: this method only replaces the receiver of getData's results.
        this.mIDeviceCallback = callback;
    }

    /**
     * Builds a year-month-day string. Month and day are padded to two digits and the year is left
     * as it is: year 7, month 5, day 12 gives "7-05-12", and month 11 gives "-11" for its part.
     */
    public String formatDateYMD(int year, int month, int day) {
        StringBuilder sb = new StringBuilder();
        sb.append(year);
        if (month <= 9) {
            sb.append("-0" + month);
        } else {
            sb.append("-" + month);
        }
        if (day <= 9) {
            sb.append("-0" + day);
        } else {
            sb.append("-" + day);
        }
        return sb.toString();
    }

    /**
     * Delegates the calorie estimate to the adapter, using the user profile and the run and walk
     * step counts. Returns 0 when there is no adapter.
     */
    public int getCalorie(int gender, int humanHeight, int weight, int age, int runCount, int walkCount) {

        if (mLDLKLBandControllerAdapter != null) {
            return mLDLKLBandControllerAdapter.getCalorie(gender, humanHeight, weight, age, runCount, walkCount);
        } else {
            return 0;
        }

    }

    /**
     * Sends up to three JSON results to mIDeviceCallback in a fixed order: sleep (deviceType 2),
     * sport (deviceType 1) and heart rate (deviceType 8), each through its own onParseCallback
     * call. Sleep and sport share one try block, so an exception in the sleep part also skips the
     * sport result. Heart rate has its own try block and is still attempted. Nothing is sent when
     * the adapter is null.
     */
    public void getData() {
        if (mLDLKLBandControllerAdapter != null) {
            try {
                //获取当前睡眠记录
                LDSleepRecord sleepRecord = mLDLKLBandControllerAdapter.getCurrentSleepRecord();
                // A missing record or a missing item list skips the sleep result entirely instead
                // of sending zeros.
                if (sleepRecord != null && sleepRecord.getSleepRecordItems() != null) {
                    List<LDSleepRecord.LDSleepRecordItem> recordItems = sleepRecord.getSleepRecordItems();
                    BleLog.e(TAG, "recordItems.size==========" + recordItems.size());

                    // Per-status totals, in seconds.
                    int takeOffTime = 0;
                    int lightTime = 0;
                    int deepTime = 0;

                    for (int i = 0; i < recordItems.size(); i++) {
                        byte startHour = recordItems.get(i).getStartHour();
                        byte startMinute = recordItems.get(i).getStartMinute();
                        byte endHour = recordItems.get(i).getEndHour();
                        byte endMinute = recordItems.get(i).getEndMinute();
                        // A null status would make the switch throw, which ends this try block and
                        // skips the sport result as well.
                        LDSleepRecord.LDSleepStatus sleepStatus = recordItems.get(i).getSleepStatus();
                        // An item that ends before it starts ends on the next day.
                        if (endHour * 60 + endMinute < startHour * 60 + startMinute) {
                            endHour += 24;
                        }
                        // Durations are in seconds: an item from 01:15 to 02:40 adds (2-1)*3600 +
                        // (40-15)*60 = 5100, and one from 23:15 to 00:40 the same. SLEEP_STATUS_START
                        // counts as light sleep and SLEEP_STATUS_END adds nothing.
                        switch (sleepStatus) {
                            case SLEEP_STATUS_START:
                                lightTime = lightTime + (endHour - startHour) * 60 * 60 + (endMinute - startMinute) * 60;
                                break;
                            case SLEEP_STATUS_END:
                                break;
                            case SLEEP_STATUS_TAKE_OFF:
                                takeOffTime = takeOffTime + (endHour - startHour) * 60 * 60 + (endMinute - startMinute) * 60;
                                break;
                            case SLEEP_STATUS_LIGHT:
                                lightTime = lightTime + (endHour - startHour) * 60 * 60 + (endMinute - startMinute) * 60;
                                break;
                            case SLEEP_STATUS_DEEP:
                                deepTime = deepTime + (endHour - startHour) * 60 * 60 + (endMinute - startMinute) * 60;
                                break;
                        }
                    }

                    // Effective time is light plus deep sleep, and total time adds the take-off
                    // time. With light 5100, deep 3600 and take-off 600, effectDuration is 8700
                    // and duration is 9300.
                    JSONObject obj = new JSONObject();
                    obj.put("deviceType", 2);
                    obj.put("deepSleep", deepTime);//深睡时间
                    obj.put("lightSleep", lightTime);//浅睡时间
                    obj.put("effectDuration", lightTime + deepTime);//有效时间
                    obj.put("duration", lightTime + deepTime + takeOffTime);//总时间
                    obj.put("takeOff", takeOffTime);//脱腕时间

                    if (mIDeviceCallback != null) {
                        mIDeviceCallback.onParseCallback(0, obj.toString(), true);
                    }

                }

                LDSportRecord sportRecord = mLDLKLBandControllerAdapter.getCurrentSportRecord();
                if (sportRecord != null && sportRecord.getSportRecordItems() != null) {
                    // The decorator turns the raw record into hourly items and is given the
                    // adapter's step size.
                    LDSportRecordLKLDecorator decorator = new LDSportRecordLKLDecorator(sportRecord, mLDLKLBandControllerAdapter.getStepSize());
                    // The record's own date, not the current time, goes into "startMinutes" as a
                    // year-month-day string.
                    String current = formatDateYMD(sportRecord.getYear(), sportRecord.getMonth(), sportRecord.getDayOfMonth());
                    List<SportsRecord.SportsRecordHourItem> list = decorator.getRecord();

                    int run = 0;
                    int walk = 0;
                    int dist = 0;
                    int cal = 0;

                    // A null hour list leaves all four sums at 0.
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            SportsRecord.SportsRecordHourItem item = list.get(i);
                            run += item.getRunCount();
                            walk += item.getWalkCount();
                            dist += item.getDistance();
                            cal += item.getCalorie();
                        }
                    }

                    // The reported calorie value is recomputed from the personBean profile and the
                    // summed run and walk counts, replacing the hourly calorie sum. A null
                    // personBean throws here, and then the sport result is not sent.
                    cal = getCalorie(personBean.getSex(), personBean.getHeight(), personBean.getWeight(), personBean.getAge(), run, walk);

                    JSONObject obj = new JSONObject();
                    obj.put("deviceType", 1);
                    // The step count is runs plus walks: 3000 run steps and 4500 walk steps give
                    // 7500.
                    obj.put("step", run + walk);
                    obj.put("calorie", cal);
                    obj.put("dist", dist);
                    obj.put("startMinutes", current);

                    if (mIDeviceCallback != null) {
                        mIDeviceCallback.onParseCallback(0, obj.toString(), true);
                    }


                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Any failure in this block, including one from the adapter call, only prints the
                // stack trace and sends no heart-rate result.
                int rate = mLDLKLBandControllerAdapter.getHeartRate();
                BleLog.e(TAG, "测试心率返回  " + rate);

                JSONObject obj = new JSONObject();
                obj.put("deviceType", 8);
                obj.put("HeartRate", rate);

                if (mIDeviceCallback != null) {
                    mIDeviceCallback.onParseCallback(0, obj.toString(), true);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 监听gatt服务
     *
     * @param callback
     */
    public void onServicesDiscovered(IDeviceCallback callback) {
        // Like the other callback-taking methods, this only picks the receiver for getData's
        // output.
        this.mIDeviceCallback = callback;
    }

    /**
     * 解析数据
     *
     * @param type 0:ACTION_GATT_CONNECTED
     *             1:ACTION_GATT_DISCONNECTED,
     *             2:ACTION_GATT_SERVICES_DISCOVERED,
     *             3:ACTION_DATA_AVAILABLE,
     *             4:onCharacteristicChanged
     *             5:onCharacteristicRead
     *             6:onCharacteristicWrite
     *             7:onDescriptorWrite
     */
    public String parse(int type, String data) {
        // Always returns null. Readings from this band come from getData through the adapter, not
        // from parsed GATT data.
        return null;
    }

    /**
     * 读取Characteristic数据
     *
     * @param callback
     */
    public void readDataFromCharacteristic(IDeviceCallback callback) {
        this.mIDeviceCallback = callback;
    }

    /**
     * 读取Descriptor数据
     *
     * @param callback
     */
    public void readDataFromDescriptor(IDeviceCallback callback) {
        this.mIDeviceCallback = callback;
    }

    //扫描蓝牙设备
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void scanBluetooth(final IScanCallback callback, long scanPeriod) {
        // The stored scan callback is not the one used for results: the delayed task reports to
        // the callback parameter.
        this.mIScanCallback = callback;
        // Cleared first, so each scan reports only the devices seen during its own scan period.
        mScanDeviceLists.clear();
        final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                Log.e(TAG, "onSearchOneDevice,name:" + device.getName() + " mac:" + device.getAddress());
                // Devices that advertise no name are skipped. The "B3" match is a case-sensitive
                // substring test, so "MyB3x" matches but "b3" does not.
                if (device.getName() != null) {
                    if (device.getName().contains("B3")) {
                        String name = device.getName();
                        String mac = device.getAddress();
                        HashMap deviceMap = new HashMap();
                        deviceMap.put("device", null);
                        deviceMap.put("name", name);
                        deviceMap.put("mac", mac);
                        // Keys are "name:mac", so repeated sightings keep only the first entry,
                        // while the same MAC seen under two names gives two entries. The "device"
                        // value is always null.
                        if (!mScanDeviceLists.containsKey(name + ":" + mac)) {
                            mScanDeviceLists.put(name + ":" + mac, deviceMap);
                        }
                    }
                }
            }
        };
        mBluetoothAdapter.startLeScan(leScanCallback);
        // After scanPeriod milliseconds on the main thread the scan is stopped and the whole map
        // is delivered, even when it is empty.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothAdapter.stopLeScan(leScanCallback);
                if (callback != null) {
                    callback.onScanResult(mScanDeviceLists);
                }
            }
        }, scanPeriod);
    }

    //设备名称与蓝牙MAC地址
    public void setDevice(String name, String mac) {
        // Updates the base class first. The overrides below then run the super setters again and
        // also update the local copies that connectDevice reads.
        super.setDevice(name, mac);
        BleLog.e(TAG, "deviceName   " + name);
        BleLog.e(TAG, "deviceMac  " + mac);
        setDeviceName(name);
        setDeviceMac(mac);
    }

    @Override
    public void setDeviceMac(String deviceMac) {
        // Keeps the base class copy and the local copy equal; connectDevice reads only the local
        // copy.
        super.setDeviceMac(deviceMac);
        this.deviceMac = deviceMac;
    }

    @Override
    public void setDeviceName(String deviceName) {
        // Keeps the name in the base class and the local field equal, in the same way as
        // setDeviceMac.
        super.setDeviceName(deviceName);
        this.deviceName = deviceName;
    }

    //停止扫描蓝牙设备
    public void stopScanBluetooth() {
        // Only resets bleState and logs. An LE scan started by scanBluetooth keeps running until
        // its delayed stop task fires.
        bleState = 0;
        BleLog.e(TAG, "stopScanBluetooth 1 ");
    }

    /**
     * 写入数据到Characteristic
     *
     * @param callback
     * @param data     数据
     */
    public void writeDataToCharacteristic(IDeviceCallback callback, byte[] data) {
        // Only records the callback that receives getData's results.
        this.mIDeviceCallback = callback;
    }

    /**
     * 写入数据到Descriptor
     *
     * @param callback
     * @param data     数据
     */
    public void writeDataToDescriptor(IDeviceCallback callback, byte[] data) {
        // Only the callback is recorded here.
        this.mIDeviceCallback = callback;
    }


}
