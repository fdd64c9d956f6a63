/*
 * Starts classic Bluetooth bonding with a preset PIN, through the default adapter.
 */
package com.belvetia.open.sdk.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * 经典蓝牙配对工具
 */
public class ClsUtil {

	/**
	 * 用给定 PIN 与 mac 对应的设备开始配对，结果由 ACTION_BOND_STATE_CHANGED 广播通知
	 *
	 * @return 配对是否已开始
	 */
	public static boolean pair(String mac, String pin) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		// Set before createBond so that the PIN is already in place when bonding asks for it.
		device.setPin(pin.getBytes());
		return device.createBond();
	}
}
