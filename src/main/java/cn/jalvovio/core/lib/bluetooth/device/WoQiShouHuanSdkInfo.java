/*
 * Adapts a wristband driven by a vendor SDK to the DeviceInfo interface, so most GATT-style
 * methods only store the IDeviceCallback that getData later reports to. Scanning collects SDK
 * sightings into mScanDeviceLists and hands the whole map to the caller once, ten seconds later.
 * Connecting takes one of three paths: it reuses an existing SDK connection, shows a tap prompt,
 * or scans for the band whose MAC matches deviceMac and then handshakes, pairs and connects on a
 * worker thread. Status changes reach iSharkeyConnListener, which reports to the stored
 * MMBleGattCallback and, a second after success, runs getData. getData sets the band's clock,
 * reads step and sleep data, and sends them as two JSON strings to the stored IDeviceCallback.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.watchdata.sharkey.sdk.ISharkeyFunc;
import com.watchdata.sharkey.sdk.Sharkey;
import com.watchdata.sharkey.sdk.SharkeyFuncImpl;
import com.watchdata.sharkey.sdk.api.comm.ISharkeyCommApi;
import com.watchdata.sharkey.sdk.api.comm.bean.PedoData;
import com.watchdata.sharkey.sdk.api.comm.bean.PedoRes;
import com.watchdata.sharkey.sdk.api.conn.IScanListener;
import com.watchdata.sharkey.sdk.api.conn.ISharkeyConnApi;
import com.watchdata.sharkey.sdk.api.conn.ISharkeyConnListener;
import com.watchdata.sharkey.sdk.api.pedo.ISharkeyPedoApi;
import com.watchdata.sharkey.sdk.api.pedo.bean.SportsRes;
import com.watchdata.sharkey.sdk.api.sleep.bean.SleepDataBean;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WoQiShouHuanSdkInfo extends DeviceInfo {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Created with no looper argument, so it binds to the looper of the constructing thread; it
     * runs the delayed scan report and the connection timeout scanDeFail.
     */
    private Handler handler = new Handler();
    /**
     * Toasts are posted here because the status listener and the connect path can run off the main
     * thread.
     */
    private Handler handlerMain = new Handler(Looper.getMainLooper());

    /**
     * Default name and an empty MAC are passed to the superclass by the constructor; setDevice
     * replaces both.
     */
    private String deviceName = "WoQiShouHuan";
    private String deviceMac = "";

    private ISharkeyFunc iSharkeyFunc;

    private IScanCallback mIScanCallback;
    private IDeviceCallback mIDeviceCallback;

    /**
     * Set to 1 when a scan starts, 0 when stopScanBluetooth runs and 2 when connectDevice runs.
     */
    private int scanStatus = 0;

    public WoQiShouHuanSdkInfo(Context context) {
        this(context, null);
    }

    public WoQiShouHuanSdkInfo(Context context, MMBluetooth mmBluetooth) {
        super(context, mmBluetooth);
        setDeviceName(deviceName);
        setDeviceMac(deviceMac);

        // The SDK is initialized with the application context before getIns is called, and all
        // later SDK access goes through iSharkeyFunc.
        SharkeyFuncImpl.init(context.getApplicationContext());
        iSharkeyFunc = SharkeyFuncImpl.getIns();

    }

    @Override
    public String parse(int uuidPosition, String data) {
        // Returns null, because readings are built by getData from SDK calls rather than parsed
        // from characteristic data.
        return null;
    }

    @Override
    public void enableNotificationOfCharacteristic(IDeviceCallback iDeviceCallback) {
        // No GATT work happens here; it only records the callback that getData reports readings
        // to.
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void enableNotificationOfDescriptor(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback iDeviceCallback) {
        enableNotificationOfCharacteristic(iDeviceCallback);
    }

    @Override
    public void readDataFromCharacteristic(IDeviceCallback iDeviceCallback) {
        // Like the other read and write overrides, it only stores the callback; any data argument
        // is ignored.
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void readDataFromDescriptor(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void writeDataToCharacteristic(IDeviceCallback iDeviceCallback, byte[] data) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void writeDataToDescriptor(IDeviceCallback iDeviceCallback, byte[] data) {
        mIDeviceCallback = iDeviceCallback;
    }

    @Override
    public void setDevice(String name, String mac) {
        // Runs the superclass logic, then the local setters, so the deviceMac field that
        // connectDevice matches against stays in step.
        super.setDevice(name, mac);
        BleLog.e(TAG, "deviceName   " + name);
        BleLog.e(TAG, "deviceMac  " + mac);
        setDeviceName(name);
        setDeviceMac(mac);
    }

    @Override
    public void setDeviceMac(String deviceMac) {
        super.setDeviceMac(deviceMac);
        // connectDevice's scan compares each sighting's MAC against this field.
        this.deviceMac = deviceMac;
    }

    @Override
    public void setDeviceName(String deviceName) {
        super.setDeviceName(deviceName);
        this.deviceName = deviceName;
    }

    @Override
    public void scanBluetooth(final IScanCallback call, long millis) {
        mIScanCallback = call;
        scanStatus = 1;
        // Clears the previous results so the delayed report holds only this scan's devices.
        mScanDeviceLists.clear();
        iSharkeyFunc.scan().scan(
                new IScanListener() {
                    @Override
                    public void onScan(Sharkey mSharkey, int rssi) {
                        String name = mSharkey.getName();
                        final String mac = mSharkey.getMac();
                        BleLog.d(TAG, "device: " + name + "  mac: " + mac);

                        // Sightings with an empty MAC are dropped and never reach the report.
                        if (!TextUtils.isEmpty(mac)) {
                            HashMap<String, Object> baseMap = new HashMap<>();
                            // There is no platform BluetoothDevice for an SDK sighting, so the
                            // "device" entry is null.
                            baseMap.put("device", null);
                            baseMap.put("name", name);
                            baseMap.put("mac", mac);
                            baseMap.put("pairtype", mSharkey.getPairType());
                            baseMap.put("sernum", mSharkey.getSerNum());
                            baseMap.put("type", mSharkey.getType());
                            baseMap.put("typename", mSharkey.getTypeName());
                            baseMap.put("version", mSharkey.getVersion());
                            BleLog.d(TAG, "device: " + name + "  mac: " + mac);
                            // The key is name and MAC joined by a colon, for example "B:M" for
                            // name B and MAC M, so repeated sightings of one band keep only the
                            // first map.
                            if (!mScanDeviceLists.containsKey(name+":"+mac)) {//同条记录只向页面发送一次
                                mScanDeviceLists.put(name+":"+mac, baseMap);
                            }
                        }
                    }

                    @Override
                    public List<String> exceptMac() {
                        return null;
                    }
                }
        );

        // Reports the map once, 10000 ms after the call; the millis argument is not used, and the
        // SDK scan is not stopped here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                call.onScanResult(mScanDeviceLists);
            }
        }, 10000);
    }

    @Override
    public void stopScanBluetooth() {
        // Only resets the flag and logs; no SDK call is made.
        scanStatus = 0;
        BleLog.e(TAG, "stopScanBluetooth 1 ");
    }

    @Override
    public void connectDevice(final MMBleGattCallback call, IScanCallback mIScanCallback) {
        scanStatus = 2;
        BleLog.e(TAG, "connectDevice bod ");
        // Stored before any SDK call, because scanDeFail and iSharkeyConnListener report through
        // this field.
        callback = call;
        this.mIScanCallback = mIScanCallback;
        getBluetooth();

        // Status 1 is the value the listener treats as connected, so success is reported at once
        // and the data read follows without a new handshake.
        if (iSharkeyFunc.conn().getConnStatus() == 1) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    if (call != null) {
                        call.onConnectSuccess(null, 2);
                        call.onServicesDiscovered(null, 3);
                    }
                    try {
                        // Waits one second before reading, the same pause the listener path uses.
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    getData(0);
                }
            }.start();
        } else if (iSharkeyFunc.conn().getConnStatus() == 2) {
            // Status 2 only shows the prompt; nothing else is started on this path.
            handlerMain.post(new Runnable() {
                @Override
                public void run() {
                    //提示 请敲击两下手环配对
                    Toast.makeText(mContext, "请敲击两下手环配对！", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // The 20-second timeout is posted before scanning; unless a matching band removes it
            // first, scanDeFail reports failure.
            handler.postDelayed(scanDeFail, 20000);
            iSharkeyFunc.scan().scan(new IScanListener() {
                // The band is connected on its first sighting only; this scan goes on reporting it.
                private boolean found = false;

                @Override
                public void onScan(final Sharkey mSharkey, int i) {
                    //只连接mac地址与已设置的mac一致的设备
                    if (!found && mSharkey.getMac().equals(deviceMac)) {
                        // Once set, any later sightings from this scan are ignored, so only one
                        // handshake thread starts.
                        found = true;
                        // Removes the timeout; from here on, failures are reported by the
                        // handshake steps instead.
                        handler.removeCallbacks(scanDeFail);

                        // handShake, pair and pairConfirm return result codes that are checked in
                        // turn, so they run on a new thread rather than inside the scan callback.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                BleLog.d(TAG, "device: " + mSharkey.getName() + "  mac: " + mSharkey.getMac());
                                ISharkeyConnApi api = iSharkeyFunc.conn(); //连接对象
                                // The listener is registered before the handshake so that the
                                // status changes caused by connect reach iSharkeyConnListener.
                                api.setConnStatusListener(iSharkeyConnListener);  //监听连接状态
                                int ret = api.handShake(mSharkey);
                                // A nonzero code is a failure; each failing step reports
                                // onConnectFailure and returns, so connect is reached only after
                                // every step succeeds.
                                if (ret != 0) {
                                    BleLog.e("connFuncDemo", "Handshake fail!Code is:" + ret);
                                    call.onConnectFailure(null);
                                    return;
                                }
                                BleLog.i("connFuncDemo", "Handshake succ!");
                                ret = api.pair();
                                if (ret != 0) {
                                    BleLog.e("connFuncDemo", "pair fail!");
                                    call.onConnectFailure(null);
                                    return;
                                }
                                //在需要配对码的情况下，这里需要调用pairConfirm接口确认认证
                                if (mSharkey.getPairType() == Sharkey.PAIR_TYPE_NUMCODE) {
                                    // A fixed code confirms pairing for bands that use
                                    // numeric-code pairing.
                                    int result = api.pairConfirm("5050");//配对码
                                    if (result != 0) {
                                        BleLog.e("connFuncDemo", "pairConfirm fail!");
                                        call.onConnectFailure(null);
                                        return;
                                    } else {
                                        BleLog.i("connFuncDemo", "pairConfirm succ!");
                                    }
                                }
                                //连接设备
                                api.connect(mSharkey);
                            }
                        }.start();
                    }
                }

                @Override
                public List<String> exceptMac() {
                    return null;
                }
            });
        }
    }

    @Override
    public boolean isConnected() {
        BleLog.e(TAG, "isConnected " + 0);
        // Any status other than 0 counts as connected, including 2, the state that triggers the
        // tap prompt; the log always prints 0.
        if (iSharkeyFunc.conn().getConnStatus() != 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void closeBluetoothGatt() {
        // Closes the shared MMBluetooth GATT as well as disconnecting the SDK connection.
        MMBluetooth instance = MMBluetooth.getInstance(mContext);
        if (instance != null) {
            instance.closeBluetoothGatt();
        }
        iSharkeyFunc.conn().disConnect();
    }

    /**
     * Set by connectDevice; the listener uses it directly, so connectDevice must have run before
     * any status arrives.
     */
    private MMBleGattCallback callback;


    /**
     * Posted with a 20-second delay by connectDevice and removed when the wanted band is sighted.
     */
    private Runnable scanDeFail = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.onConnectFailure(null);
            }
        }
    };
    /**
     * Status 1 reports success and discovery and starts the data read, status 2 shows the tap
     * prompt, and status 0 reports failure; any other value is only logged.
     */
    private ISharkeyConnListener iSharkeyConnListener = new ISharkeyConnListener() {
        @Override
        public void connStatus(int i) {
            BleLog.e(TAG, "connStatus " + i);
            if (i == 1) {
                callback.onConnectSuccess(null, 2);
                callback.onServicesDiscovered(null, 3);

                // getData sleeps and may retry, so it runs on its own thread after a one-second
                // pause rather than inside the SDK callback.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        getData(0);
                    }
                }.start();

            } else if (i == 2) {
                handlerMain.post(new Runnable() {
                    @Override
                    public void run() {
                        //提示 请敲击两下手环配对
                        Toast.makeText(mContext, "请敲击两下手环配对！", Toast.LENGTH_LONG).show();
                    }
                });
            } else if (i == 0) {
                callback.onConnectFailure(null);
            }
        }
    };

    /**
     * Tries up to four times: a failed read at count 0 calls itself with 1, 2 and 3, waiting a
     * second each time, and after the read at count 3 it stops without reporting anything. A read
     * counts as successful only when the result code is 0 and a device callback is stored.
     */
    private void getData(int count) {
        BleLog.e(TAG, "getData " + count + " " + mIDeviceCallback);
        ISharkeyCommApi commFunc = iSharkeyFunc.comm();  //通用功能
        PedoRes res;//计步结果
        SportsRes sportsRes;//计步数据解析后的结果

        commFunc.setTime();//设置时间
        res = commFunc.getPedo(1);//获取计步数据
        if (res.getRes() == 0 && mIDeviceCallback != null) {
            // Only the first pedometer record is used.
            PedoData data = res.getPedoInfos().get(0); //取第一条数据

            ISharkeyPedoApi pedoFunc = iSharkeyFunc.pedo();
            // Any type other than 1 or 2 is rewritten to 1, so it takes the step-data branch
            // below.
            if (data.getType() != 1 && data.getType() != 2) {
                data.setType(1); //数据类型如果不为 1/2 均默认为计步数据
            }
            // 解析计步数据,需要用户的身高、体重
            sportsRes = pedoFunc.getSportsRes(data, personBean.getHeight(), personBean.getWeight());
            //总的运动参数
            BleLog.e(TAG, " " + sportsRes.getDistance() + " " + sportsRes.getkCal());
            //走路的运动参数
            BleLog.e(TAG, " " + sportsRes.getDistanceWalk() + " " + sportsRes.getkCalWalk());
            //跑步的运动参数
            BleLog.e(TAG, " " + sportsRes.getDistanceRun() + " " + sportsRes.getkCalRun());

            float distance;
            int kCal;

            int allNumData = 0;
            // Type 2 carries totals directly; otherwise the walk and run figures are added, for
            // example 300 run steps plus 1200 walk steps gives a step value of 1500.
            if (data.getType() == 2) { //运动数据,获取的是总的步数、距离、卡路里
                allNumData = data.getAllNumData();
                distance = sportsRes.getDistance();
                kCal = sportsRes.getkCal();
            } else { //计步数据,获取的是走路和跑步的步数，再相加得到总的步数,距离和卡路里也是先分后合
                int runNumData = data.getRunNumData();
                int walkNumData = data.getWalkNumData();
                allNumData = runNumData + walkNumData;
                distance = sportsRes.getDistanceWalk() + sportsRes.getDistanceRun();
                kCal = sportsRes.getkCalWalk() + sportsRes.getkCalRun();
            }

            BleLog.e(TAG, "dist  " + distance + " calorie  " + kCal);

            // Sleep data is fetched and analysed on the same thread, after the step reading.
            SleepDataBean bean = iSharkeyFunc.sleep().analysisSleepData(commFunc.getSleepData());
            bean.getSleep_time_total();
            int sleep_time_deep = bean.getSleep_time_deep();
            int sleep_time_light = bean.getSleep_time_light();

            // A single JSONObject is reused, so the second message still carries step, calorie and
            // dist, with deviceType changed to 2.
            JSONObject jsonObject1 = new JSONObject();
            try {
                jsonObject1.put("deviceType", 1);
                jsonObject1.put("step", allNumData + "");
                // Formats the integer kCal with one decimal, so 85 becomes "85.0"; a distance of
                // 1.234 becomes "1.2".
                jsonObject1.put("calorie", new DecimalFormat("0.0").format(kCal));
                jsonObject1.put("dist", new DecimalFormat("0.0").format(distance));
                mIDeviceCallback.onParseCallback(0, jsonObject1.toString(), true);
                BleLog.e(TAG, jsonObject1.toString());

                jsonObject1.put("deviceType", 2);
                jsonObject1.put("deepSleep", sleep_time_deep);
                jsonObject1.put("lightSleep", sleep_time_light);
                // effectDuration and duration both equal deep plus light sleep, for example 120 +
                // 240 = 360, and takeOff is always 0.
                jsonObject1.put("effectDuration", sleep_time_deep + sleep_time_light);
                jsonObject1.put("takeOff", 0);
                jsonObject1.put("duration", sleep_time_deep + sleep_time_light);
                jsonObject1.put("startMinutes", bean.getStartMinutes());
                mIDeviceCallback.onParseCallback(0, jsonObject1.toString(), true);
                BleLog.e(TAG, jsonObject1.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // After a failed read, it waits one second and tries again with the next count.
            if (count < 3) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getData(count + 1);
            }
        }
    }

}
