/*
 * Builds the four fixed command frames from one helper, which fills in type and sub and then
 * appends the checksum.
 */
package com.belvetia.open.sdk.bluetooth;

/**
 * 发给血压计的命令帧，与 BluetoothConnector.recbyte 解析的应答帧同一格式：
 *
 * <pre>
 * AA AA | 00 | L | type | sub | data... | checksum
 * </pre>
 *
 * L 为 type、sub、data 的字节数（应答解析同样按 L 再读 L+1 个字节）；第 2 字节固定为 00（解析不读此字节）；
 * checksum 为第 2 字节到 checksum 之前各字节之和的低 8 位。命令均无 data：
 * 连接 01 01，开始测量 01 02，读设备号 04 03，读电量 04 04（与对应应答的 type/sub 相同）。
 */
public class ConnectProtocol {

	private static byte[] frame(int type, int sub) {
		byte[] msg = new byte[] { (byte) 0xAA, (byte) 0xAA, 0x00, 0x02, (byte) type, (byte) sub, 0 };
		int sum = 0;
		// Masking with 0xFF adds each byte as an unsigned value. From index 2 the sum covers 00,
		// 02, type and sub, so ConnectMsg gets checksum 04, StartMeasMsg 05, GetDeviceId 09 and
		// GetBattery 0A.
		for (int i = 2; i < msg.length - 1; i++) {
			sum += msg[i] & 0xFF;
		}
		msg[msg.length - 1] = (byte) sum;
		return msg;
	}

	public static byte[] ConnectMsg() {
		return frame(0x01, 0x01);
	}

	public static byte[] StartMeasMsg() {
		return frame(0x01, 0x02);
	}

	public static byte[] GetDeviceId() {
		return frame(0x04, 0x03);
	}

	public static byte[] GetBattery() {
		return frame(0x04, 0x04);
	}
}
