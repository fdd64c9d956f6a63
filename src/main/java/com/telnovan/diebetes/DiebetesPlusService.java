/*
 * Finds the first meter advertising SERVICE_UUID, connects to it and routes its GATT events to the
 * DiebetesPlus that scan() creates. scan() holds dp.lock and waits on dp.scanReady until a
 * GattCallback calls ready or fail, close() signals, or ten seconds pass. Each connection gets its
 * own GattCallback, and the shared field current marks the live one, so events from a replaced or
 * closed connection are dropped. init must run before scan, because scan uses adapter without a
 * null check.
 */
package com.telnovan.diebetes;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.telnovan.util.DiebetesDebugFlags;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Finds the meter by an LE scan for its service, connects it, and feeds the GATT events to the
 * DiebetesPlus that scan() returns (serial read, records, progress, end and errors).
 *
 * Records arrive as notifications on 82d669f4-... after DiebetesPlus writes {5} to b22e4c83-...,
 * one record per notification, fields big-endian:
 * <pre>
 * total (uint16) | index (uint16, 1..total) | value (uint16, 0.01 mmol/L) | time (uint32, Unix seconds)
 * </pre>
 * Records come newest first (index 1 is the latest measurement). The record whose index equals
 * total ends the reading. A meter without records sends only total = 0, index = 0. Each record
 * is reported as READING (current = index), the end as READING_FINISHED; a lost link or a short
 * notification ends the reading with READ_ERROR.
 */
public class DiebetesPlusService {
	private static final String TAG = "DiebetesPlusService";
	private static final UUID SERVICE_UUID = UUID.fromString("6ed025d2-622e-4b18-a14c-12999af2e0a0");
	private static final UUID DATA_UUID = UUID.fromString("82d669f4-3b55-4b00-9241-7cb2c33b13b6");
	private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Upper bound on scan()'s wait: toNanos turns 10 into 10,000,000,000 ns, which awaitNanos
	 * counts down.
	 */
	private static final int SCAN_SECONDS = 10;

	private Context context;
	private BluetoothAdapter adapter;
	/**
	 * Written under this object's monitor by scan; close() reads it without the monitor.
	 */
	private volatile DiebetesPlus diebetesPlus;
	private BluetoothGatt gatt;
	/**
	 * Callback of the live connection, or null when none. onLeScan also treats non-null as "a
	 * device is already picked".
	 */
	private volatile GattCallback current;
	/**
	 * True only while scan() is waiting. Both scan's finally block and close() clear it, so a late
	 * advertisement cannot start a connection.
	 */
	private volatile boolean scanning = false;
	/**
	 * mac and model come from the first device found and are not cleared by
	 * closeOldConnectedDevices.
	 */
	private String mac;
	private String model;
	/**
	 * While true, a disconnect is not reported as an error. scan() resets it to false, and
	 * getTryCloseBlueTooth is the only way other code can reach it.
	 */
	private final AtomicBoolean tryCloseBlueTooth = new AtomicBoolean(false);

	/**
	 * A single instance, because stopLeScan must receive the same callback object that startLeScan
	 * got.
	 */
	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Shares the monitor with scan() and closeOldConnectedDevices, so scanning, current,
			// gatt and diebetesPlus are read and written as a consistent set.
			synchronized (DiebetesPlusService.this) {
				// 只连接扫描到的第一台血糖仪
				if (!scanning || current != null) {
					return;
				}
				// Stops the scan before connecting, so further advertisements are not delivered
				// for this attempt.
				adapter.stopLeScan(this);
				mac = device.getAddress();
				model = device.getName();
				// The callback is bound to this scan's reader, so its events reach that reader
				// even after a later scan replaces diebetesPlus.
				current = new GattCallback(diebetesPlus);
				gatt = device.connectGatt(context, false, current);
			}
		}
	};

	/**
	 * Must be called before scan(); without it adapter is null and scan fails on startLeScan.
	 */
	public void init(Context context) throws DiebetesPlusException {
		this.context = context;
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			throw new DiebetesPlusException(DiebetesServiceExceptionCode.BLUETOOTH_UNAVAILABLE, "蓝牙不可用或未打开");
		}
	}

	/**
	 * 搜索并连接血糖仪，连接好（服务已发现、通知已打开）后返回；超时或失败抛出异常
	 */
	public DiebetesPlus scan() throws DiebetesPlusException {
		// Dropping the old connection also sets current to null; otherwise onLeScan would ignore
		// every device.
		closeOldConnectedDevices();
		DiebetesPlus dp = new DiebetesPlus(this);
		tryCloseBlueTooth.set(false);
		// awaitNanos on scanReady needs dp.lock held and releases it while waiting, so ready, fail
		// and close can take the lock and signal.
		dp.lock.lock();
		try {
			synchronized (this) {
				diebetesPlus = dp;
				scanning = true;
			}
			adapter.startLeScan(new UUID[]{SERVICE_UUID}, scanCallback);
			long left = TimeUnit.SECONDS.toNanos(SCAN_SECONDS);
			// Re-checks every exit condition after each wake-up. close() clears scanning, ready
			// sets isConnected, and fail sets the exception code. awaitNanos returns the time
			// left, e.g. woken after 3 s, left is about 7 s, and 0 or less ends the loop.
			while (scanning && !dp.isConnected && dp.getExceptionCode() == null && left > 0) {
				left = dp.scanReady.awaitNanos(left);
			}
		} catch (InterruptedException e) {
			// An interrupt only ends the wait; the isConnected check below still decides the
			// result.
			Log.w(TAG, "scan interrupted", e);
		} finally {
			scanning = false;
			adapter.stopLeScan(scanCallback);
			dp.lock.unlock();
		}
		// Timeout, close(), interrupt and fail all end here. Even a fail that set READ_ERROR is
		// thrown as CONNECT_FAILED, after the half-open connection is torn down.
		if (!dp.isConnected) {
			closeOldConnectedDevices();
			throw new DiebetesPlusException(DiebetesServiceExceptionCode.CONNECT_FAILED, "未找到或未能连接血糖仪");
		}
		return dp;
	}

	/**
	 * 停止搜索并唤醒等待中的 scan；已建立的连接保留给 DiebetesPlus 读取
	 */
	public void close() {
		scanning = false;
		if (adapter != null) {
			adapter.stopLeScan(scanCallback);
		}
		DiebetesPlus dp = diebetesPlus;
		if (dp != null) {
			dp.lock.lock();
			try {
				dp.scanReady.signalAll();
			} finally {
				dp.lock.unlock();
			}
		}
	}

	/**
	 * 断开并释放本服务建立的连接，之后它的 GATT 事件不再处理
	 */
	public synchronized void closeOldConnectedDevices() {
		// current is cleared before disconnecting, so the STATE_DISCONNECTED event this causes is
		// ignored instead of being reported through fail.
		current = null;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
	}

	public AtomicBoolean getTryCloseBlueTooth() {
		return tryCloseBlueTooth;
	}

	public String getMac() {
		return mac;
	}

	public String getModel() {
		return model;
	}

	public void writeLog() {
		if (DiebetesDebugFlags.debugFlag) {
			// "connected" here only means a device was picked (current is set); it does not mean
			// services were discovered.
			Log.d(TAG, "mac=" + mac + ", model=" + model + ", connected=" + (current != null));
		}
	}

	/** One connection; events of a connection that was closed or replaced are ignored. */
	private class GattCallback extends BluetoothGattCallback {
		/**
		 * The reader of the scan that opened this connection; every result and error of the
		 * connection is written to it.
		 */
		private final DiebetesPlus dp;

		GattCallback(DiebetesPlus dp) {
			this.dp = dp;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (current != this) {
				return;
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// The reader gets the GATT handle before discovery starts.
				dp.setGatt(g);
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Clears isConnected, then reports through fail unless tryCloseBlueTooth is set.
				// fail also wakes a waiting scan(), so it returns at once instead of waiting out
				// the timeout.
				dp.isConnected = false;
				if (!tryCloseBlueTooth.get()) {
					fail("血糖仪连接断开, status " + status);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			if (current != this) {
				return;
			}
			// If the service or the data characteristic is missing, fail sets an exception code,
			// and scan() wakes up and throws CONNECT_FAILED.
			BluetoothGattService service = g.getService(SERVICE_UUID);
			BluetoothGattCharacteristic data = service == null ? null : service.getCharacteristic(DATA_UUID);
			if (data == null) {
				fail("血糖仪没有数据服务 " + SERVICE_UUID);
				return;
			}
			// 打开数据特征的通知，写完描述符后才算连接好
			BluetoothGattDescriptor cccd = data.getDescriptor(CCCD_UUID);
			// When notifications are being enabled, readiness waits for onDescriptorWrite. With no
			// descriptor, or when writeDescriptor returns false, the connection counts as ready at
			// once.
			if (cccd != null) {
				cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (g.writeDescriptor(cccd)) {
					return;
				}
			}
			ready();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			// Only the write to the notification descriptor completes the connection.
			if (current == this && CCCD_UUID.equals(descriptor.getUuid())) {
				ready();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			// Wakes whoever waits on readPropertyCondition once the serial-number characteristic
			// has been read; the status is not checked.
			if (current == this && DiebetesPlus.DIEBETES_PLUS_SN_UUID.equals(characteristic.getUuid())) {
				dp.readPropertyLock.lock();
				try {
					dp.readPropertyCondition.signalAll();
				} finally {
					dp.readPropertyLock.unlock();
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			if (current != this || !DATA_UUID.equals(characteristic.getUuid())) {
				return;
			}
			try {
				// ByteBuffer reads big-endian by default, and the masks read the fields as
				// unsigned. Example: bytes 00 03 00 01 02 DF then four time bytes give total 3,
				// index 1, value 0x02DF = 735 (7.35 mmol/L).
				ByteBuffer record = ByteBuffer.wrap(characteristic.getValue());
				int total = record.getShort() & 0xFFFF;
				int index = record.getShort() & 0xFFFF;
				// For index 0 (an empty meter) only the first four bytes are read, and the index
				// == total check below ends the reading with 0/0.
				if (index > 0) {
					int value = record.getShort() & 0xFFFF;
					// Masking with 0xFFFFFFFFL keeps times at or above 2^31 seconds from turning
					// negative. Multiplying by 1000 gives the milliseconds that Date expects.
					long seconds = record.getInt() & 0xFFFFFFFFL;
					dp.addData(new DiebetesPlusData(value, new Date(seconds * 1000)));
					progress(DiebetesPlusStatus.READING, index, total);
				}
				// With total 3, the notification with index 3 reports READING 3/3 and then
				// READING_FINISHED 3/3, and wakes readers waiting on datasReady.
				if (index == total) {
					progress(DiebetesPlusStatus.READING_FINISHED, index, total);
					dp.lock.lock();
					try {
						dp.datasReady.signalAll();
					} finally {
						dp.lock.unlock();
					}
				}
			} catch (BufferUnderflowException e) {
				// Any notification too short for the fields it claims is turned into READ_ERROR,
				// which also wakes both waiters.
				fail("血糖记录长度不对");
			}
		}

		/**
		 * A throwing listener is only logged, so parsing continues. preStatus is updated even when
		 * there is no listener, so the next call's "previous" is always this status.
		 */
		private void progress(DiebetesPlusStatus diebetesPlusStatus, int index, int total) {
			Status status = new Status(diebetesPlusStatus);
			status.setCurrent(index);
			status.setTotal(total);
			try {
				if (dp.getListener() != null) {
					dp.getListener().onProgress(dp.getPreStatus(), status);
				}
			} catch (Exception e) {
				Log.e(TAG, "糖+回调进度监控函数出现异常", e);
			}
			dp.setPreStatus(status);
		}

		/**
		 * isConnected is set under dp.lock before signalling, so scan()'s loop sees it when it
		 * wakes.
		 */
		private void ready() {
			dp.lock.lock();
			try {
				dp.isConnected = true;
				dp.scanReady.signalAll();
			} finally {
				dp.lock.unlock();
			}
		}

		/**
		 * Always records READ_ERROR. The message and code are set before signalling, so whichever
		 * waiter wakes, on datasReady or scanReady, sees them.
		 */
		private void fail(String message) {
			Log.e(TAG, message);
			dp.lock.lock();
			try {
				dp.setErrorMessage(message);
				dp.setExceptionCode(DiebetesServiceExceptionCode.READ_ERROR);
				dp.datasReady.signalAll();
				dp.scanReady.signalAll();
			} finally {
				dp.lock.unlock();
			}
		}
	}
}
