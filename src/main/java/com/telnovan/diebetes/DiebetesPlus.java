/*
 * Drives one glucose meter over a Bluetooth GATT connection. readData reads the serial, enables
 * notifications, writes a one-byte command and then blocks on datasReady. Whatever handles the
 * device's replies must call addData, setPreStatus or setExceptionCode and signal the matching
 * condition: datasReady under lock, or readPropertyCondition under readPropertyLock. close tears
 * down the connection, wakes a blocked reader and resets every field so the object can be reused.
 */
package com.telnovan.diebetes;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.telnovan.util.DiebetesDebugFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DiebetesPlus {
	private BluetoothGatt gatt;
	private DiebetesPlusService service;
	/**
	 * Raw list filled through addData. close replaces it with a new list, so a list that readData
	 * already returned keeps its items.
	 */
	private List datas = new ArrayList();
	private BluetoothGattCharacteristic writeCharacteristic;
	private Listener listener;
	private Status preStatus;
	private int count;
	private String sn;
	public static final UUID DIEBETES_PLUS_SN_UUID = UUID.fromString("186bb418-5351-48b5-bf6d-2167639bc867");
	public final Lock lock = new ReentrantLock();
	/**
	 * A separate lock for the serial read, so signalling readPropertyCondition does not need the
	 * main lock that readData holds.
	 */
	public final Lock readPropertyLock = new ReentrantLock();
	public final Condition readPropertyCondition = readPropertyLock.newCondition();
	/**
	 * 0 means the device has not been read yet. After a successful read it is 1, and later
	 * readData calls skip all device I/O and return the stored list.
	 */
	private volatile int readState = 0;
	public final Condition datasReady = lock.newCondition();
	public final Condition scanReady = lock.newCondition();
	private DiebetesServiceExceptionCode exceptionCode = null;
	private String errorMessage = null;
	private AtomicBoolean isReading = new AtomicBoolean(false);
	public AtomicInteger countNum = new AtomicInteger(0);
	/**
	 * Limit in seconds for the datasReady wait in readData.
	 */
	private int maxWaitTime = 120;
	public AtomicBoolean isClosing = new AtomicBoolean(false);
	public volatile boolean isConnected = false; //当前设备是否连接

	public DiebetesPlus(DiebetesPlusService service) {
		this.service = service;
	}

	public DiebetesPlus(BluetoothGatt gatt, DiebetesPlusService service) {
		this.gatt = gatt;
		this.service = service;
	}

	/**
	 * A null value gives "-". Each byte becomes two lowercase hex digits, so {0x0A, 0xFF} gives
	 * "0aff".
	 */
	private static String bytesToHex(byte[] value) {
		String hex = "-";
		if (value == null) {
			return hex;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length; i++) {
			sb.append(String.format("%02x", value[i]));
		}
		hex = sb.toString();
		return hex;
	}

	/**
	 * The listener gets the previous and the new status. The new status is recorded as previous
	 * only when a listener exists, and any listener exception is logged rather than thrown.
	 */
	private static void notifyProgress(DiebetesPlus blood, Status status) {
		try {
			if (blood.getListener() != null) {
				blood.getListener().onProgress(blood.getPreStatus(), status);
				blood.setPreStatus(status);
			}
		} catch (Exception e) {
			Log.e("onProgress", "糖+回调进度监控函数出现异常", e);
		}
	}

	public void addData(DiebetesPlusData data) {
		this.datas.add(data);
	}

	/**
	 * 关闭操作，尽量一次操作后调用，来保证安全性
	 */
	public void close() {
        // This runs before the closing guard, so a repeated close still calls it.
        this.service.closeOldConnectedDevices();
		if (this.isClosing.getAndSet(true)) {
			Log.i("close", "is already closing!");
			return;
		}
		try {
			if (this.gatt != null) {
				this.gatt.close();
			}

			// 尝试关闭蓝牙设备
			this.service.getTryCloseBlueTooth().set(true);
			try {
				this.lock.lock();
				// Wakes a readData blocked on datasReady so it stops waiting before maxWaitTime
				// runs out.
				this.datasReady.signalAll();
			} finally {
				this.lock.unlock();
			}

			this.sn = null;
			this.datas = new ArrayList();
			this.errorMessage = null;
			this.exceptionCode = null;
			this.listener = null;
			this.preStatus = null;
			this.writeCharacteristic = null;
			this.readState = 0;
			this.isReading.set(false);
			this.gatt = null;
			this.countNum.set(0);
		} finally {
			// Clearing the flag in finally lets a later close run again after this one finishes or
			// throws.
			this.isClosing.set(false);
        }
	}

	public int getCount() {
		return this.count;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public DiebetesServiceExceptionCode getExceptionCode() {
		return this.exceptionCode;
	}

	public BluetoothGatt getGatt() {
		return this.gatt;
	}

	public AtomicBoolean getIsReading() {
		return this.isReading;
	}

	public Listener getListener() {
		return this.listener;
	}

	public int getMAX_WAIT_TIME() {
		return this.maxWaitTime;
	}

	public String getMac() {
		return this.service.getMac();
	}

	public String getModel() {
		return this.service.getModel();
	}

	public Status getPreStatus() {
		return this.preStatus;
	}

	public String getSn() {
		return this.sn;
	}

	public String getVersion() {
		return "1.3.2";
	}

	public BluetoothGattCharacteristic getWriteCharacteristic() {
		return this.writeCharacteristic;
	}

	/**
	 * 设置监控进度回调函数,根据当前进度实现用户端通知
	 *
	 * @param listener
	 *            监控函数
	 */
	public void onProgress(Listener listener) {
		this.listener = listener;
	}

	/**
	 * 读取血糖数据
	 *
	 * @return 血糖数据集
	 * @throws DiebetesPlusException 读取失败时抛出
	 */
	public List readData() throws DiebetesPlusException {
		// A closed instance has gatt set to null, so it must be rescanned and cannot be read.
		if (this.gatt == null) {
			throw new DiebetesPlusException(DiebetesServiceExceptionCode.READ_ERROR, "读取异常,连接为空,重新scan获取DiebetesPlus实例");
		}
		// Allows only one read at a time. The finally block clears the flag on every path.
		if (this.isReading.getAndSet(true)) {
			throw new DiebetesPlusException(DiebetesServiceExceptionCode.IS_ALREADY_READING, "已经正在读取中,请close后重试");
		}

		this.lock.lock();
		try {
			switch (this.readState) {
				case 0:
					BluetoothGattService gattService = this.gatt.getService(UUID.fromString("6ed025d2-622e-4b18-a14c-12999af2e0a0"));
					if (gattService == null) {
						throw new DiebetesPlusException(DiebetesServiceExceptionCode.READ_ERROR, "读取血糖仪过程中出现异常,血糖仪6ed025d2-622e-4b18-a14c-12999af2e0a0无法获取数据");
					}

					this.readPropertyLock.lock();
					try {
						BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(DIEBETES_PLUS_SN_UUID);
						this.gatt.readCharacteristic(characteristic);
						// The await needs readPropertyLock held, which is why it is taken above. A
						// 5-second timeout stores "-" as the serial instead of failing the read.
						if (!this.readPropertyCondition.await(5L, TimeUnit.SECONDS)) {
							this.sn = "-";
						} else {
							this.sn = bytesToHex(characteristic.getValue());
						}
					} finally {
						this.readPropertyLock.unlock();
					}
					BluetoothGattCharacteristic notifyCharacteristic = gattService
							.getCharacteristic(UUID.fromString("82d669f4-3b55-4b00-9241-7cb2c33b13b6"));

					this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
					notifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					this.writeCharacteristic = gattService.getCharacteristic(UUID.fromString("b22e4c83-3fe0-4ba4-be15-cafeb00fda79"));
					// If the write characteristic is missing, no command is sent and the wait
					// below runs until it is signalled or times out.
					if (this.writeCharacteristic != null) {
						this.writeCharacteristic.setValue(new byte[]{5});
						this.gatt.writeCharacteristic(this.writeCharacteristic);
					}

					// The await releases lock while waiting, so the thread that signals datasReady
					// can take the lock.
					boolean success = this.datasReady.await(this.maxWaitTime, TimeUnit.SECONDS);
					/*
					 * 如果异常码不为空，进行抛出处理或异常处理
					 */
					if (this.exceptionCode != null) {
						Log.e("readData()", "读取数据出现异常:" + this.exceptionCode);
						throw new DiebetesPlusException(this.exceptionCode, this.errorMessage);
					}

					if (!success) {
						throw new DiebetesPlusException(DiebetesServiceExceptionCode.READ_DATA_TOO_LONG,"读取时间过久,打断读取,重新尝试scan获取新的DiebetesPlus");
					} else if (this.exceptionCode != null) {
						throw new DiebetesPlusException(this.exceptionCode, this.errorMessage);
					}

					// Waking up alone is not enough: the last progress status must be
					// READING_FINISHED, otherwise the read counts as interrupted, for example
					// after close has cleared preStatus.
					if ((this.preStatus == null) || (this.preStatus.getDiebetesPlusStatus() != DiebetesPlusStatus.READING_FINISHED)) {
						throw new DiebetesPlusException(DiebetesServiceExceptionCode.READING_INTERUPTTED, "读取被打断");
					}
					this.readState = 1;
					break;
				case 1:
			}
		} catch (InterruptedException e) {
			// An interrupted wait is reported as READ_ERROR, not as InterruptedException.
			throw new DiebetesPlusException(DiebetesServiceExceptionCode.READ_ERROR, "读取时间过久,打断读取,重新尝试scan获取新的DiebetesPlus");
		} catch (DiebetesPlusException e) {
			throw e;
		} catch (Exception e) {
			throw new DiebetesPlusException(DiebetesServiceExceptionCode.UNEXPECTED_EXCEPTION, "未知系统异常", e);
		} finally {
			// Runs even for the exception thrown when the service is missing, so the lock and the
			// reading flag are never left held.
			this.lock.unlock();
			this.isReading.set(false);
		}
		// The DONE status carries over the current and total counts from the last status, when
		// there is one.
		Status status = new Status(DiebetesPlusStatus.DONE);
		if (this.preStatus != null) {
			status.setCurrent(this.preStatus.getCurrent());
			status.setTotal(this.preStatus.getTotal());
		}
		notifyProgress(this, status);
		Log.w("log", "" + DiebetesDebugFlags.debugFlag);
		this.service.writeLog();

		// Returns the live list itself, not a copy.
		return this.datas;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setExceptionCode(DiebetesServiceExceptionCode exceptionCode) {
		this.exceptionCode = exceptionCode;
	}

	/**
	 * Closes any previous connection before replacing it, so two connections are never held at
	 * once.
	 */
	public synchronized void setGatt(BluetoothGatt gatt) {
		if (this.gatt != null) {
			this.gatt.close();
		}
		this.gatt = gatt;
	}

	public void setIsReading(AtomicBoolean isReading) {
		this.isReading = isReading;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setMAX_WAIT_TIME(int maxWaitTime) {
		this.maxWaitTime = maxWaitTime;
	}

	public void setPreStatus(Status preStatus) {
		this.preStatus = preStatus;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public void setWriteCharacteristic(BluetoothGattCharacteristic writeCharacteristic) {
		this.writeCharacteristic = writeCharacteristic;
	}
}
