/*
 * Finds and talks to a measuring device over an RFCOMM serial link, reporting pressure and
 * heart-rate results. beginConnect turns on the adapter, registers mReceiver and starts a Timer
 * that repeats discovery. The first found device whose name passes isOK is paired if needed, then
 * getSocketToConnect opens a socket with retries. buildConnect then starts ConnectedThread, whose
 * bytes go through recbyte. Replies chain commands (connect, device id, battery) until
 * STATUS_MEASURE_PREPARED, which beginMeasure requires. Errors, watchdog timeouts and exhausted
 * retries call initState, which drops the link and scans again.
 */
package com.belvetia.open.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.belvetia.open.sdk.util.ClsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothConnector {
	/**
	 * UUID handed to the reflective RFCOMM socket factory for every connect attempt.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothDevice device = null;
	private String macAddr = "";
	private Context context;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothSocket socket = null;
	/**
	 * Both are null whenever scanning is stopped, which startTask relies on to build a fresh pair.
	 */
	private Timer timer;
	private TimerTask task;
	private ConnectedThread mConnectedThread = null;
	private boolean connected = false;
	private ConnectStatusListener connectStatusListener;
	private MeasureDataListener measureDataListener;
	private ExceptionListener exceptionListener;

	/**
	 * Last status delivered to a listener; beginMeasure compares it with STATUS_MEASURE_PREPARED.
	 */
	private ConnectStatus connectStatus;
	/**
	 * Built from the device-info reply and passed with later status changes; null until then.
	 */
	private String mDeviceId;
	private String dev_reg_id;
	/**
	 * Frame buffer kept across reads by recbyte; recIndex is the slot for the next byte and
	 * data_len counts bytes still expected after the length byte.
	 */
	private byte[] recBuff = new byte[1024];
	/**
	 * Result frames seen since beginMeasure set it to 0; only the first is reported.
	 */
	private int getresulttime = 0;
	private int recIndex = 0;
	private int data_len = 0;
	/**
	 * Result values written on the reader thread and held until mHandler delivers them.
	 */
	private int maxpressure;
	private int minpressure;
	private int heartrate;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the connector, so
	 * worker threads report there; what 0 carries a ConnectStatus in obj, what 1 means the result
	 * fields are ready.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				updateConnectStatus((ConnectStatus) msg.obj, mDeviceId);
				break;
			case 1:
				// 获得测量结果
				measureDataListener.onResultDataChanged(maxpressure, minpressure, heartrate);
				break;
			}
		}
	};

	/**
	 * Watchdog: 3000 ms with no restart means the measurement stream stopped; ticks do nothing.
	 * beginMeasure and every process-data frame restart it, result and error frames cancel it.
	 */
	private CountDownTimer downTimer = new CountDownTimer(3000,
			1000) {
		public void onTick(long millisUntilfinished) {
		}

		public void onFinish() {
			sendException(new MeasureException(ExceptionType.TYPE_CONNECT_DISRUPTED));
			initState();
		}
	};

	public BluetoothConnector(Context pcontext) {
		context = pcontext;
	}

	private BluetoothConnector() {

	}

	/**
	 * Runs on the connect thread after socket.connect succeeds. Replaces any old reader and resets
	 * recIndex so the first reply is parsed from slot 0. It then sends the connect command whose
	 * answer recbyte handles.
	 */
	private void buildConnect() {
		if (device != null && socket != null && connected) {

			if (mConnectedThread != null) { // 关闭已有的数据传输线程
				mConnectedThread.cancel();
				mConnectedThread = null;
			}

			mConnectedThread = new ConnectedThread(socket);
			mConnectedThread.start(); // 启动服务
			recIndex = 0;
			sendCommand(ConnectProtocol.ConnectMsg());
		}
	}

	/**
	 * Only a missing adapter stops beginConnect; a failed enable is reported and setup goes on.
	 */
	private void enableBluetooth() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter == null) {
			sendException(new MeasureException(ExceptionType.TYPE_NO_AVAILABLE_BT));
			return;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}

		if (!mBluetoothAdapter.isEnabled()) {
			sendException(new MeasureException(ExceptionType.TYPE_BT_ENABLED_FAILED));
		}
	}

	/**
	 * Looks up createInsecureRfcommSocketToServiceRecord on pClass and invokes it on pDevice;
	 * getDeclaredMethod ignores inherited methods, so pClass must declare it. Any exception is
	 * swallowed and null returned.
	 */
	public static BluetoothSocket getBluetoothSocket(Class pClass,
			BluetoothDevice pDevice, UUID pUUID) {
		BluetoothSocket result = null;
		try {
			Method method = pClass.getDeclaredMethod(
					"createInsecureRfcommSocketToServiceRecord", new Class[] {
							UUID.class });
			if (method != null) {
				return (BluetoothSocket) method.invoke(pDevice,
						new Object[] { pUUID });
			}
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Connects on its own thread so socket.connect does not block the caller; scanning is stopped
	 * first and discovery cancelled before every attempt.
	 */
	private void getSocketToConnect() {
		Thread connectThread = new Thread() {
			@Override
			public void run() {
				stopTask();
				connected = false;
				int i = 0;
				// Up to 11 attempts: i counts failures, each followed by a 300 ms sleep, and when
				// ++i exceeds 10 initState restarts scanning.
				while (!connected) {
					try {
						mBluetoothAdapter.cancelDiscovery();

						socket = BluetoothConnector.getBluetoothSocket(
								device.getClass(), device, SPP_UUID);
						socket.connect();

						Message msg = mHandler.obtainMessage(0,
								ConnectStatus.STATUS_CONNECTED);
						mHandler.sendMessage(msg);
						connected = true;

						buildConnect();
						break;
					} catch (Exception e) {
						e.printStackTrace();
						connected = false;
						try {
							socket.close();
							Thread.sleep(300);
						} catch (IOException e1) {

							e1.printStackTrace();
						} catch (InterruptedException e1) {

							e1.printStackTrace();
						}

						if (++i > 10) {

							initState();
							break;
						}
					}
				}
			}
		};

		connectThread.start();
	}

	/**
	 * destroy must run later to unregister mReceiver; calling it before beginConnect makes
	 * unregisterReceiver throw.
	 */
	private void initBroadcast() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(mReceiver, filter);
	}

	/**
	 * Back to scanning: the reader's cancel closes its streams and socket, clearing device lets
	 * the receiver accept the next match, and startTask resumes discovery. connectStatus becomes
	 * null, so beginMeasure fails until the handshake completes again.
	 */
	private void initState() {

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		connectStatus = null;
		device = null;
		macAddr = null;
		startTask();
	}

	/**
	 * Accepts a 13-character name starting with RBP whose characters 5-6 read 1 to 12 and 7-8 read
	 * 1 to 31. Example: RBP000315ABCD yields 03 and 15 and passes; characters 3-4 and 9-12 are not
	 * checked.
	 */
	private boolean isOK(String pName) {
		boolean ok = true;
		if (pName == null) {
			return false;
		} else {
			if (pName.length() != 13) {
				ok = false;
			} else if (!pName.substring(0, 3).equals("RBP")) {
				ok = false;
			} else {
				int i = Integer.valueOf(pName.substring(5, 7));
				if (i < 1 || i > 12) {
					ok = false;
				} else {
					int j = Integer.valueOf(pName.substring(7, 9));
					if (j < 1 || j > 31)
						ok = false;
				}
			}
		}
		return ok;
	}

	/**
	 * An unbonded device gets ClsUtil.pair and waits for the BOND_BONDED broadcast; an already
	 * bonded one reports STATUS_PAIRED and connects at once. The device is looked up again by
	 * macAddr.
	 */
	private void pairDevice() {
		Thread pairedDeviceThread = new Thread() {
			@Override
			public void run() {

				try {
					BluetoothDevice device = mBluetoothAdapter
							.getRemoteDevice(macAddr);
					int state = device.getBondState();
					if (state == BluetoothDevice.BOND_NONE) {
						ClsUtil.pair(macAddr, "1234");
					} else if (state == BluetoothDevice.BOND_BONDED) {
						Message msg = mHandler.obtainMessage(0,
								ConnectStatus.STATUS_PAIRED);
						mHandler.sendMessage(msg);
						getSocketToConnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		pairedDeviceThread.start();
	}

	/**
	 * Runs on the main thread. The device == null check lets only the first matching found device
	 * through until initState clears it.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice btDevice = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_FOUND.equals(action)
					&& isOK(btDevice.getName()) && device == null) {
				updateConnectStatus(ConnectStatus.STATUS_PAIRING, mDeviceId);
				stopTask();
				device = btDevice;
				macAddr = btDevice.getAddress();
				pairDevice();
			}
			// Bond changes are matched by name only, not by macAddr.
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)
					&& btDevice.getBondState() == BluetoothDevice.BOND_BONDED
					&& isOK(btDevice.getName())) {
				updateConnectStatus(ConnectStatus.STATUS_PAIRED, mDeviceId);
				getSocketToConnect();
			}
		}
	};

	/**
	 * Only unregisters the receiver; the link and scanning are stopped by pause.
	 */
	public void destroy() {
		context.unregisterReceiver(mReceiver);
	}

	// 数据处理
	private int recbyte(byte result_byte) {
		// Runs on the reader thread; its state stays in recIndex and data_len, so a frame may span
		// reads. A frame is 0xAA, 0xAA, an unchecked byte, a length byte L, then L+1 bytes; slots
		// 4 and 5 select the message. Always returns 0.
		boolean finish_rec = false;

		// Any out-of-range index restarts at slot 0.
		if (recIndex < 0 || recIndex >= recBuff.length) {
			recIndex = 0;
		}

		recBuff[recIndex] = result_byte;

		switch (recIndex) {

		// A wrong header byte drops the partial frame and returns before the final increment,
		// leaving recIndex at 0.
		case 0:
			if (recBuff[0] != (byte) 0xAA) {
				finish_rec = true;
				recIndex = 0;
				return 0;
			}
			break;

		case 1:
			if (recBuff[1] != (byte) 0xAA) {
				finish_rec = true;
				recIndex = 0;
				return 0;
			}
			break;

		// Only five length values are accepted; others drop the frame. Example: 0x03 sets data_len
		// 4, counted down over slots 4 to 7, so the frame is 8 bytes. Slot 2 has no case and
		// passes through default, but data_len is set fresh here.
		case 3:
			data_len = 0;
			if (recBuff[3] == 0x03) {
				data_len = 4;
			}
			if (recBuff[3] == 0x04) {
				data_len = 5;
			}
			if (recBuff[3] == 0x08) {
				data_len = 9;
			}
			if (recBuff[3] == 0x0A) {
				data_len = 11;
			}

			if (recBuff[3] == 0x0F) {
				data_len = 16;
			}

			if (data_len == 0) {
				recIndex = 0;
				return 0;
			}
			break;

		// At zero the frame is complete and dispatched on slots 4 and 5.
		default:
			data_len--;
			if (data_len == 0) {
				finish_rec = true;
				if (recBuff[4] == 0x01) {
					if (recBuff[5] == 0x01) {

						// 连接结果
						if (recBuff[6] == 0x00) {
							sendCommand(ConnectProtocol.GetDeviceId());
						} else if (recBuff[6] == 0x01) {

							//重新发送连接命令
							sendCommand(ConnectProtocol.ConnectMsg());

						}
					}

					if (recBuff[5] == 0x05) {

						// Each value is a byte shifted left 8 plus that byte XOR a later byte.
						// Example: recBuff[7]=0x12, recBuff[10]=0x05 gives 0x1200 + 0x17 = 4631.
						// This listener call runs on the reader thread, not through mHandler.
						int ppdata = ((recBuff[7] & 0xFF) << 8);
						int ppdata1 = ((recBuff[7] & 0xFF));


						ppdata = ppdata + (ppdata1 ^ (recBuff[10] & 0xFF));

						int wdata = ((recBuff[8] & 0xFF) << 8);
						int wdata1 = ((recBuff[8] & 0xFF));
						wdata = wdata + (wdata1 ^ (recBuff[11] & 0xFF));

						measureDataListener.onProcessDataChanged(ppdata, wdata);

						downTimer.cancel();
						downTimer.start();
					}

					if (recBuff[5] == 0x07) {

						// Codes 2, 4, 5, 6 and 7 map to their own types, anything else to
						// TYPE_MEASURE_ERROR_0; the link is then dropped.
						int errstatus = recBuff[6] & 0xFF;
						downTimer.cancel();

						if (errstatus == 0x02) {
							sendException(new MeasureException(ExceptionType.TYPE_MEASURE_ERROR_2));
						} else if (errstatus == 0x04) {
							sendException(new MeasureException(ExceptionType.TYPE_MEASURE_ERROR_4));
						} else if (errstatus == 0x05) {
							sendException(new MeasureException(ExceptionType.TYPE_MEASURE_ERROR_5));
						} else if (errstatus == 0x06) {
							sendException(new MeasureException(ExceptionType.TYPE_MEASURE_ERROR_6));
						} else if (errstatus == 0x07) {
							sendException(new MeasureException(ExceptionType.TYPE_MEASURE_ERROR_7));
						} else {
							sendException(new MeasureException(ExceptionType.TYPE_MEASURE_ERROR_0));
						}

						initState();
					}

					if (recBuff[5] == 0x06) {
						if (getresulttime == 0) {
							downTimer.cancel();

							// Big-endian 16-bit values; the 0xFF00 mask drops sign extension of a
							// negative byte. Example: 0x00, 0x78 gives 120; 0x81, 0x00 gives
							// 0x8100.
							maxpressure = (recBuff[14] & 0xFF) | ((recBuff[13] << 8) & 0xFF00);
							minpressure = (recBuff[16] & 0xFF) | ((recBuff[15] << 8) & 0xFF00);

							heartrate = (recBuff[18] & 0xFF) | ((recBuff[17] << 8) & 0xFF00);

							getresulttime++;
							// Handled as what 1 in mHandler, which calls onResultDataChanged.
							mHandler.sendEmptyMessage(1);
						}

					}

				}

				if (recBuff[4] == 0x04) {
					if (recBuff[5] == 0x03) {
						String devType = "9999";
						String modelType = "9999";
						String versionId = "9999";

						// Slots 6, 7 and 8 map to four-character codes, with 9999 for unknown
						// values.
						switch (recBuff[6]) {
						case 0x01:
							devType = "0001";
							break;

						case 0x02:
							devType = "0002";
							break;

						default:
							devType = "9999";
							break;
						}

						switch (recBuff[7]) {
						case 0x01:
							modelType = "0001";
							break;

						case 0x02:
							modelType = "0002";
							break;

						case 0x03:
							modelType = "0003";
							break;

						default:
							modelType = "9999";
							break;
						}

						switch (recBuff[8]) {
						case 0x50:
							versionId = "0080";
							break;

						case 0x51:
							versionId = "0081";
							break;

						case 0x52:
							versionId = "0082";
							break;

						case 0x53:
							versionId = "0083";
							break;

						default:
							versionId = "9999";
							break;
						}

						StringBuilder identifier = new StringBuilder(
								devType + modelType + versionId);

						StringBuilder deviceCoder = new StringBuilder();

						// Slots 9 to 11 become decimal text padded to two digits, then the serial
						// from slots 12-13 padded to four. Example: 5, 12, 3 and serial 0x00 0x2A
						// give 051203 and 0042, so mDeviceId is 0512030042. Values above 99 add
						// three digits, so the length varies.
						for (int i = 9; i < 12; i++) {
							int tmp = recBuff[i] & 0xff;
							if (tmp < 10) {
								deviceCoder.append("0" + tmp);
							} else {
								deviceCoder.append("" + tmp);
							}
						}

						int sn = ((recBuff[12] & 0xff) * 256 + (recBuff[13] & 0xff));

						if (sn >= 1000) {
							deviceCoder.append(sn);
						} else if ((sn < 1000) && sn >= 100) {
							deviceCoder.append("0" + sn);
						} else if ((sn < 100) && sn >= 10) {
							deviceCoder.append("0" + "0" + sn);
						} else if ((sn < 10) && sn >= 0) {
							deviceCoder.append("0" + "0" + "0" + sn);
						}

						StringBuilder deviceCode = new StringBuilder(
								deviceCoder.toString());

						mDeviceId = deviceCode.toString();

						dev_reg_id = "00370001008202" + identifier.toString()
								+ deviceCode.toString();

						// Sleeps on the reader thread, so no bytes are parsed for 500 ms before
						// the battery request.
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						sendCommand(ConnectProtocol.GetBattery());
					}

					if (recBuff[5] == 0x04) {
						int bat = ((recBuff[6] & 0xFF) * 256) + (recBuff[7] & 0xFF);
						float battery = (float) (bat / 1000.0);

						// The battery reply completes the handshake and sets the status
						// beginMeasure needs.
						updateConnectStatus(ConnectStatus.STATUS_MEASURE_PREPARED, mDeviceId);
					}
				}
				if (recBuff[4] == 0x03) {
					if (recBuff[5] == 0x02) {
						if (recBuff[6] != 0x00) {
							byte errorstat = recBuff[6];

						}

					}
				}

			}

		}

		// -1 plus the increment below gives 0, ready for the next frame.
		if (finish_rec) {
			recIndex = -1;
		}
		recIndex++;
		return 0;
	}

	private void sendCommand(byte[] command) {
		// Needs the reader thread, which exists only from buildConnect until initState or pause;
		// write errors are dropped.
		mConnectedThread.write(command);
	}

	private void sendException(MeasureException exception) {
		// Exceptions are reported, not thrown; with no listener set they are lost.
		if (exceptionListener != null) {
			exceptionListener.onExceptionOcurred(exception);
		}
	}

	private String setSignStr(String pNonce, String timeStamp, String accKey) {
		StringBuilder sb = new StringBuilder();

		sb.append("secret:");
		sb.append(accKey);
		sb.append(",");
		sb.append("time:");
		sb.append(timeStamp);
		sb.append(",");
		sb.append("method:");
		sb.append(pNonce);

		return sb.toString();
	}

	private String sign(String signString) {
		String sign = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(signString.getBytes());
			byte b[] = md.digest();
			int i;
			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			sign = buf.toString();
		} catch (NoSuchAlgorithmException e) {

		}

		return sign;

	}

	private void updateConnectStatus(ConnectStatus pStatus, String deviceId) {
		// connectStatus changes only with a listener set, so without one beginMeasure always
		// reports TYPE_NOT_CONNECTED.
		if (connectStatusListener != null) {
			connectStatusListener.onConnectStatusChanged(pStatus, deviceId);
			connectStatus = pStatus;
		}
	}

	/**
	 * Set listeners before calling, since earlier status changes are not recorded.
	 */
	public void beginConnect() {
		enableBluetooth();
		if (mBluetoothAdapter == null) {
			return;
		}
		initBroadcast();
		initState();
	}

	public void beginMeasure() {
		// Resets the result guard, sends the start command and arms the watchdog.
		if (connectStatus == ConnectStatus.STATUS_MEASURE_PREPARED) {		
		    getresulttime = 0;		
		    sendCommand(ConnectProtocol.StartMeasMsg());
		    downTimer.cancel();
		    downTimer.start();
		} else {
			sendException(new MeasureException(ExceptionType.TYPE_NOT_CONNECTED));
		}
	}

	public void msgReceiver(byte[] pBuf, int pSize) {

		// Feeds the bytes in order; a negative size feeds nothing.
		for (int i = 0; i < pSize; i++) {
			recbyte(pBuf[i]);
		}
	}

	public void pause() {

		if (mConnectedThread != null) {

		}
		// Stops the watchdog, discovery, reader streams and socket, and the scan timer; mReceiver
		// stays registered. resume starts over from scanning.
		downTimer.cancel();

		mBluetoothAdapter.cancelDiscovery();
		if (mConnectedThread != null) {
			try {
				mConnectedThread.mmInStream.close();
				mConnectedThread.mmOutStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		stopTask();
	}

	public void resume() {

		initState();
	}

	public void setConnectStatusListener(
			ConnectStatusListener pConnectStatusListener) {
		connectStatusListener = pConnectStatusListener;
	}

	public void setExceptionListener(ExceptionListener pExceptionListener) {
		exceptionListener = pExceptionListener;
	}

	public void setMeasureDataListener(
			MeasureDataListener pMeasureDataListener) {
		measureDataListener = pMeasureDataListener;
	}

	public void startTask() {
		// Stopping first leaves timer null, so a fresh Timer and task are always built; the task
		// runs at once, then every 4000 ms.
		stopTask();
		if (timer == null) {
			timer = new Timer();
			if (task == null) {
				task = new TimerTask() {
					@Override
					// TimerTask 中的 run 方法，在此设置定时服务
					public void run() {
						if (!mBluetoothAdapter.isDiscovering()) {
							mBluetoothAdapter.cancelDiscovery();
						}
						mBluetoothAdapter.startDiscovery();
					}

					@Override
					public boolean cancel() {
						// Cancelling the task also ends discovery, looping until the adapter
						// reports it has stopped.
						while (mBluetoothAdapter.isDiscovering()) {
							mBluetoothAdapter.cancelDiscovery();
						}
						return super.cancel();
					}
				};
			}

			if (timer != null && task != null) {
				timer.schedule(task, 0, 4000);
			}
		}

	}

	public void stopTask() {
		// No effect when scanning is already stopped.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	/**
	 * Owns the socket's streams; run reads until a read throws IOException or the input stream is
	 * null.
	 */
	private class ConnectedThread extends Thread { // 蓝牙数据传输线程

		private BluetoothSocket mmSocket; // 蓝牙套接字mmSocket,输入流和输出流
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		/**
		 * If getting the streams fails they stay null and run exits at once.
		 */
		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;

			try {
				mmInStream = mmSocket.getInputStream(); // 获得该链接的数据输入流
				mmOutStream = mmSocket.getOutputStream(); // 获得该链接的数据输出流
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() { // 线程的处理主函数
			byte[] buffer = new byte[1024];
			int bytes = 0;

			// Keep listening to the InputStream while connected
			while (true) {
				if (mmInStream == null) {
					break;
				}
				try {
					bytes = mmInStream.read(buffer);
					// Parsing happens on this thread, so listener calls made from recbyte arrive
					// here too.
					msgReceiver(buffer, bytes);
				} catch (IOException e) {
					break;
				}
			}
		}

		/* Send data to the remote device */
		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
			} catch (IOException e) {
			}
		}

		public void cancel() { // 取消连接和数据传输
			// Closes input, output (after a flush) and socket in that order, nulling each; one try
			// covers all three, so an exception skips the rest.
			try {
				if (null != mmInStream) {

					mmInStream.close();
					mmInStream = null;
				}

				if (null != mmOutStream) {

					mmOutStream.flush();
					mmOutStream.close();
					mmOutStream = null;
				}

				if (null != mmSocket) {
					mmSocket.close();
					mmSocket = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/** 连接状态监听 **/
	public interface ConnectStatusListener {
		/**
		 * deviceId is mDeviceId, null before the device-info reply.
		 */
		public void onConnectStatusChanged(ConnectStatus pStatus,
				String deviceId);
	}

	/** 数据监听 **/
	public interface MeasureDataListener {
		/**
		 * Called through mHandler, once per measurement.
		 */
		public void onResultDataChanged(int maxPressure, int minPressure,
				int heartRate);

		/**
		 * Called on the reader thread for every process frame, so UI work needs a hand-off.
		 */
		public void onProcessDataChanged(int pressure, int wave);
	}

	/** 异常监听 **/
	public interface ExceptionListener {
		/**
		 * Also receives Bluetooth setup and connection failures, not only measurement errors.
		 */
		public void onExceptionOcurred(MeasureException exception);
	}

	public interface BatteryListener {
		public void onBatteryInfoGet(float batteryInfo);
	}

}
