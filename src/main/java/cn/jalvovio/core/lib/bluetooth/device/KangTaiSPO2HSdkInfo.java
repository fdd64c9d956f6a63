/*
 * Handles a pulse oximeter found through classic Bluetooth discovery and connected through a
 * BluetoothChatService session. A broadcast receiver, registered at construction, handles
 * discovery results according to bleState. While scanning, it collects devices whose name contains
 * "SpO208" and hands them to the scan callback after scanTime ms. While connecting, it connects to
 * the device whose address matches deviceMac on a worker thread. Connection outcomes reach the
 * MMBleGattCallback through bleStateCallBack. Messages delivered to getData, the DataCallBack
 * registered on m_mtbuf, are forwarded to the IDeviceCallback saved in onServicesDiscovered.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.device.bluetooth3.DataCallBack;
import cn.jalvovio.core.lib.bluetooth.device.bluetooth3.ICallBack;
import cn.jalvovio.core.lib.bluetooth.device.kangtaiBP.KangTaiBaseInfo;
import cn.jalvovio.core.lib.bluetooth.device.kangtaiSPO2H.BluetoothChatService;
import cn.jalvovio.core.lib.bluetooth.device.kangtaiSPO2H.CallBack;
import cn.jalvovio.core.lib.bluetooth.device.kangtaiSPO2H.MtBuf;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.util.HashMap;
import java.util.Vector;

/**
 * 康泰血氧部分
 *
 */

public class KangTaiSPO2HSdkInfo extends KangTaiBaseInfo implements DataCallBack{
    private final  String TAG = KangTaiSPO2HSdkInfo.class.getSimpleName();
    private String deviceName = "";
    private String deviceMac;
    /**
     * The well-known Serial Port Profile service UUID.
     */
    static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Set by onServicesDiscovered; getData needs it to be set before any message arrives.
     */
    private IDeviceCallback mIDeviceCallback;
    /**
     * Connection listener passed to connectDevice and notified by bleStateCallBack.
     */
    private MMBleGattCallback callback;

    private IScanCallback mIScanCallback;
    private BluetoothAdapter btAdapt;
    /**
     * Receiver mode. 0 is idle, 1 collects scan results, 2 looks for deviceMac to connect, and 3
     * means a connection has started, so later ACTION_FOUND broadcasts are ignored.
     */
    private int bleState= 0;
    private CallBack call;
    public static BluetoothSocket btSocket;
    private BluetoothChatService mChatService;

    public MtBuf m_mtbuf = new MtBuf();
    public int [] m_buf = {};
    /**
     * Scan results keyed by name:MAC, each holding the BluetoothDevice, its name and its mac; a
     * device found twice replaces its own entry.
     */
    protected final HashMap<String, HashMap<String, Object>> mScanDeviceLists = new HashMap<>();
    /**
     * Handler on the main looper, used for the scan timeout.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Context mContext;

    public KangTaiSPO2HSdkInfo(Context context) {
        this(context, null);
    }
    /**
     * Stores the context, takes the default adapter and registers the discovery receiver.
     */
    public KangTaiSPO2HSdkInfo(Context context, MMBluetooth bluetooth) {
        super(context, bluetooth);
        mContext = context;
        setDeviceName(deviceName);
        btAdapt = BluetoothAdapter.getDefaultAdapter();
        initBT();
    }

    /**
     * 初始化蓝牙
     */
    private void initBT(){
        //搜索设备
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered once per instance. The receiver is active from construction on, but it acts
        // only when bleState is 1 or 2.
        mContext.registerReceiver(searchDevices, filter);
    }

    /**
     * Created lazily by scanBluetooth or connectDevice; until then there is no session to close and
     * isConnected is false.
     */
    private void setupChat(){
        // Registers this object as MtBuf's data callback and passes the height and weight as they
        // are now. setupChat runs only while mChatService is null, so later changes to personBean
        // are not passed on.
        m_mtbuf.setmDataCallBack(this);
        m_mtbuf.setPersionInfo(personBean.getHeight(), personBean.getWeight());
        // The ICallBack only logs the contents of the static MtBuf.m_buf as hex.
        call = new CallBack(m_mtbuf, new ICallBack() {
            @Override
            public void call() {
                // TODO ...   掉写错，这个没有数据
                Log.i("......1......", "........1....");
                Vector<Integer> datas = MtBuf.m_buf;
                for(int i=0; i < datas.size(); i++)
                {
                    Log.i("............", Integer.toHexString(datas.get(i) & 0xFF));
                }
            }
        });
        // 初始化聊天会话
        mChatService = new BluetoothChatService(mContext, call);
    }

    @Override
    public void closeBluetoothGatt() {
        // There is no session to stop before scanBluetooth or connectDevice has created it.
        if (mChatService != null) {
            mChatService.stop();
        }
    }

    @Override
    public void connectDevice(final MMBleGattCallback callback, IScanCallback mIScanCallback) {
        BleLog.e(TAG, "connextDevice deviceMac====="+deviceMac);
        // Creates the session on the first scan or connect and reuses it afterwards.
        if (mChatService==null){
            setupChat();
        }
        this.callback = callback;
        this.mIScanCallback = mIScanCallback;
        //把搜索标记置为连接
        bleState=2;
        // Stops any current session before discovery starts. The receiver connects only to a found
        // device whose address equals deviceMac, so setDevice or setDeviceMac must run first or
        // nothing gets connected.
        mChatService.stop();
        //搜索设备
        btAdapt.startDiscovery();
    }

    @Override
    public void getData(String message) {
        BleLog.i(TAG, "数据回调==="+message);
            // Depends on onServicesDiscovered having stored mIDeviceCallback first.
            mIDeviceCallback.onParseCallback(0, message, true);

    }

    @Override
    public boolean isConnected() {
        // False before setupChat has run; true only while the session reports STATE_CONNECTED.
        return mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED;
    }

    @Override
    public void onServicesDiscovered(IDeviceCallback callback) {
        super.onServicesDiscovered(callback);
        // Keeps the callback that getData forwards to.
        mIDeviceCallback = callback;
    }

    @Override
    public void scanBluetooth(final IScanCallback mIScanCallback, long scanTime) {
        this.mIScanCallback = mIScanCallback;
        BleLog.e(TAG, "scanBluetooth");
        Log.e(TAG, "*****************scanBluetooth*********");

        if (mChatService==null){
            setupChat();
        }
        //搜索前清除所有已连接的设备
        mChatService.stop();
        //清除已搜索的设备
        mScanDeviceLists.clear();
        //搜索设备
        btAdapt.startDiscovery();
        //更改搜索状态
        bleState = 1;

        // scanTime 毫秒后停止搜索设备
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // mIScanCallback here is the final parameter, not the field. If a connection
                // exists when the timeout fires, nothing is reported.
                if (!isConnected() && mIScanCallback != null) {
                    btAdapt.cancelDiscovery();
                    mIScanCallback.onScanResult(mScanDeviceLists);
                }

            }
        }, scanTime);
    }

    @Override
    public void setDevice(String mDeviceName, String mDeviceMac) {
        // Goes through the overrides so that both the local fields and the base class hold the
        // name and MAC before super.setDevice runs.
        setDeviceName(mDeviceName);
        setDeviceMac(mDeviceMac);
        super.setDevice(mDeviceName, mDeviceMac);
    }

    @Override
    public void setDeviceMac(String mDeviceMac) {
        super.setDeviceMac(mDeviceMac);
        this.deviceMac = mDeviceMac;
    }

    @Override
    public void setDeviceName(String mDeviceName) {
        super.setDeviceName(mDeviceName);
        this.deviceName = mDeviceName;
    }

    /**
     * 蓝牙搜索回调
     */
    private BroadcastReceiver searchDevices = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle b = intent.getExtras();


            // Logs every extra of the broadcast before acting on it.
            Object[] lstName = b.keySet().toArray();
            // show all the Intent information.
            for (int i = 0; i < lstName.length; i++) {
                String keyName = lstName[i].toString();
                Log.e(keyName, String.valueOf(b.get(keyName)));
            }
            if ((BluetoothDevice.ACTION_FOUND).equals(action)) {//found device

                final BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.e("设备名称",device.getName()+"**************************");
                // Devices without a name are skipped in both modes.
                if (device.getName() != null) {
                    if (bleState == 1) {
                        //用于过滤掉未搜索到的设备
                        BleLog.e(TAG, " " + device.getName() + " " + device.getAddress());
                        if (device.getName() != null && device.getName().contains("SpO208")) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("device", device);
                            map.put("name", device.getName());
                            map.put("mac", device.getAddress());
                            // 以 设备名 + MAC地址的方式Key 来Put数据
                            mScanDeviceLists.put(device.getName() + ":" + device.getAddress(), map);
                        }

                    }else if (bleState == 2){
                        //用于连接设备
                        Log.e("设备名称",device.getName()+"device.getAddress()==="+device.getAddress()+"****deviceMac=="+deviceMac);
                        if (device.getAddress().equals(deviceMac)){
                            // Runs on its own thread because of the 1 s sleep, which keeps the
                            // broadcast receiver from blocking. Setting bleState to 3 here, before
                            // the thread, stops later ACTION_FOUND broadcasts from starting another
                            // connection.
                            bleState = 3;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    //上执行取消操作
                                    btAdapt.cancelDiscovery();
                                    Log.e(TAG,"搜索到NIBP设备");
                                    if (mChatService!=null){
                                        Log.e(TAG,"mChatService.stop()");
                                        mChatService.stop();
                                    }
                                    try {
                                        // One-second pause between stopping the old session and
                                        // starting the new one.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // mChatService is non-null here, because bleState 2 is set
                                    // only in connectDevice after setupChat. start runs before
                                    // connect, and the outcome goes to bleStateCallBack.
                                    mChatService.start();
                                    mChatService.connect(device,bleStateCallBack);
                                }
                            }).start();

                        }
                    }
                }
            }
        }
    };
    /**
     * 血氧仪的连接状态回调
     */
    private BluetoothChatService.BleStateCallBack bleStateCallBack = new BluetoothChatService.BleStateCallBack() {
        @Override
        public void onBleConnected() {
            // Reports success and then service discovery to the listener from connectDevice,
            // passing null where a GATT object would go.
            callback.onConnectSuccess(null,2);
            callback.onServicesDiscovered(null ,3);

        }

        @Override
        public void onBleDisConnected() {
            // A disconnect is reported through onConnectFailure, also with null.
            callback.onConnectFailure(null);
        }
    };


}
