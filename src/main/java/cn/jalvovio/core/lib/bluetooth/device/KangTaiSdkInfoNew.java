/*
 * Talks to a device over classic Bluetooth rather than BLE scanning: adapter discovery broadcasts
 * feed the searchDevices receiver, which acts according to bleState. In scan mode (1) it collects
 * devices whose names contain "NIBP03" or "NIBP04" into mScanDeviceLists, which a main-thread
 * timeout hands to the scan callback. In connect mode (2) it waits for the address set by
 * setDeviceMac, then starts BluetoothChatService on that device and reports through
 * bleStateCallBack. Received data flows from MtBuf into getData and on to mIDeviceCallback, so
 * onServicesDiscovered has to run before data arrives.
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
import cn.jalvovio.core.lib.bluetooth.device.kangtaiBP.BluetoothChatService;
import cn.jalvovio.core.lib.bluetooth.device.kangtaiBP.CallBack;
import cn.jalvovio.core.lib.bluetooth.device.kangtaiBP.KangTaiBaseInfo;
import cn.jalvovio.core.lib.bluetooth.device.kangtaiBP.MtBuf;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.util.HashMap;
import java.util.Vector;

public class KangTaiSdkInfoNew extends KangTaiBaseInfo implements
		DataCallBack {

	private final String TAG = KangTaiSdkInfoNew.class.getSimpleName();
	

	private CallBack call;
	/**
	 * Keyed by "name:mac", so repeated broadcasts from one device overwrite a single entry; each
	 * value holds the keys "device", "name" and "mac".
	 */
	protected final HashMap<String, HashMap<String, Object>> mScanDeviceLists = new HashMap<>();
	public MtBuf m_mtbuf = new MtBuf();
	public int[] m_buf = new int[0]; // 接收的命令数据
	/* 成员变量 */
	private BluetoothAdapter btAdapt;
	public static BluetoothSocket btSocket;
	private String deviceName = "NIBP";
	private String deviceMac;
	private BluetoothChatService mChatService;
	private Context mContext;
	/**
	 * 0 until a scan or connect starts; scanBluetooth sets 1, connectDevice sets 2, and the
	 * receiver sets 3 once the target device is found.
	 */
	private int	bleState = 0;
	private MMBleGattCallback	callback;
	private IScanCallback mIScanCallback;
	/**
	 * Bound to the main looper, so the scan timeout runnable runs on the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Runs initBT, which sets up the adapter, chat service and receiver.
	 */
	public KangTaiSdkInfoNew(Context context, MMBluetooth mMBluetooth) {
		super(context, mMBluetooth);
		mContext = context;
		setDeviceName(deviceName);
		initBT();

	}

	public KangTaiSdkInfoNew(Context context) {
		this(context, null);
	}

	@Override
	public void closeBluetoothGatt() {
		// Only the chat service is stopped; the broadcast receiver stays registered and bleState
		// is left unchanged.
		mChatService.stop();
	}

	@Override
	public void connectDevice(MMBleGattCallback callback, IScanCallback scanCallback) {
		BleLog.e(TAG, "connextDevice");
		this.callback = callback;
		this.mIScanCallback = scanCallback;
		// The state is set before discovery starts, so that every ACTION_FOUND from this discovery
		// is treated as a connect attempt.
		bleState = 2;
		mChatService.stop();
		btAdapt.startDiscovery();
	}

	@Override
	public void getData(final String data) {
		BleLog.i(TAG, "数据回调===" + data);
		// Forwards the buffered data with type 0 and the flag true.
		mIDeviceCallback.onParseCallback(0, data, true);
	}

	@Override
	public boolean isConnected() {
		// Connected only while the chat service state is STATE_CONNECTED.
		return mChatService.getState() == BluetoothChatService.STATE_CONNECTED;
	}

	@Override
	public void onServicesDiscovered(IDeviceCallback mIDeviceCallback) {
		super.onServicesDiscovered(mIDeviceCallback);
		this.mIDeviceCallback = mIDeviceCallback;
	}

	@Override
	public void scanBluetooth(final IScanCallback mIScanCallback, final long timeoutMillis) {
		this.mIScanCallback = mIScanCallback;
		BleLog.e(TAG,"scanBluetooth");
		mChatService.stop();
		mScanDeviceLists.clear();
		btAdapt.startDiscovery();
		bleState = 1;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// With a timeout of 10000 this runs ten seconds later; discovery is cancelled and
				// results are delivered only if the chat service has not reached STATE_CONNECTED
				// by then.
				if (!KangTaiSdkInfoNew.this.isConnected() && null != mIScanCallback) {
					btAdapt.cancelDiscovery();
					mIScanCallback.onScanResult(mScanDeviceLists);
				}
			}
		},timeoutMillis);
	}

	@Override
	public void setDevice(String deviceName, String deviceMac) {
		setDeviceName(deviceName);
		setDeviceMac(deviceMac);
		super.setDevice(deviceName, deviceMac);
	}

	@Override
	public void setDeviceMac(String mac) {
		super.setDeviceMac(mac);
		this.deviceMac = mac;
	}


	@Override
	public void setDeviceName(String deviceName) {
		super.setDeviceName(deviceName);
		this.deviceName = deviceName;
	}

	/**
	 * 初始化蓝牙数据
	 */
	private void initBT() {
		btAdapt = BluetoothAdapter.getDefaultAdapter(); // 取得默认蓝牙
		// Registers this object as the DataCallBack, which is how MtBuf output reaches getData.
		m_mtbuf.setmDataCallBack(this);
		call = new CallBack(m_mtbuf, new ICallBack() {
			@Override
			public void call() {
				Log.i("......1......", "........1....");
				// The handler logs every byte of the static MtBuf.m_buf in hex; the 0xff mask
				// keeps only the low byte, so 0x1A5 logs as "a5".
				Vector<Integer> m_buf = MtBuf.m_buf;
				for (int i = 0; i < m_buf.size(); i++) {
					Log.i("............", Integer.toHexString(m_buf.get(i) & 0xff));
				}
			}
		});
		mChatService = new BluetoothChatService(mContext,call);

		// 注册用以接收到已搜索到的蓝牙设备的receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// The receiver is registered as soon as the object is constructed, so broadcasts start
		// arriving before any scan or connect call.
		mContext.registerReceiver(searchDevices, filter);

	}

	private BroadcastReceiver searchDevices = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle b = intent.getExtras();
			// Every extra of each broadcast is logged before the action is checked.
			Object[] lstName = b.keySet().toArray();
			// 显示所有收到的消息及其细节
			for (int i = 0; i < lstName.length; i++) {
				String keyName = lstName[i].toString();
				Log.e(keyName, String.valueOf(b.get(keyName)));
			}
			// 搜索设备时，取得设备的MAC地址
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				final BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Devices that report no name are ignored in both scan and connect modes.
				if(device.getName()==null){
					return;
				}
				if (bleState == 1) {//正在扫描
					BleLog.e(TAG," "+device.getName() +" "+device.getAddress());
					if (device.getName().contains("NIBP03") || device.getName().contains("NIBP04")) {
						HashMap<String, Object> deviceMap = new HashMap<>();
						deviceMap.put("device", device);
						deviceMap.put("name", device.getName());
						deviceMap.put("mac", device.getAddress());
						mScanDeviceLists.put(device.getName() + ":" + device.getAddress(), deviceMap);
					}
				} else if(bleState == 2){//正在连接
					// The comparison is exact and case-sensitive against the address given to
					// setDeviceMac.
					if (!device.getAddress().equals(deviceMac)) {
						return;
					}
					// Leaving state 2 before the thread starts makes later ACTION_FOUND broadcasts
					// ignored, so the same device does not start another connect.
					bleState = 3;
					// The connect runs off the receiver's thread because it sleeps for one second
					// between stopping and restarting the chat service.
					new Thread(new Runnable() {
						@Override
						public void run() {
							btAdapt.cancelDiscovery();
							Log.e(TAG,"搜索到NIBP设备");
							if(mChatService!=null){
								Log.e(TAG,"mChatService.stop()");
								mChatService.stop();
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mChatService.start();
							mChatService.connect(device,bleStateCallBack);
						}
					}).start();
				}
			}
		}
	};

	/**
	 * Reports to the MMBleGattCallback stored by connectDevice. A link passes no GATT objects,
	 * only onConnectSuccess with 2 followed by onServicesDiscovered with 3, and a drop gives
	 * onConnectFailure.
	 */
	private BluetoothChatService.BleStateCallBack bleStateCallBack = new BluetoothChatService.BleStateCallBack() {

		@Override
		public void onBleConnected() {
			callback.onConnectSuccess(null, 2);
			callback.onServicesDiscovered(null, 3);
		}

		@Override
		public void onBleDisConnected() {
			callback.onConnectFailure(null);
		}
	};
}
