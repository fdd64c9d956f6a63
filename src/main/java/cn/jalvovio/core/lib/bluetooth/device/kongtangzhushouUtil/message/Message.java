package cn.jalvovio.core.lib.bluetooth.device.kongtangzhushouUtil.message;

import cn.jalvovio.core.lib.bluetooth.utils.HexUtil;

public class Message {
	private MessageHead mMessageHead;// 消息头

	private byte[] body;// 消息体

	public Message() {

	}

	public Message(MessageHead mMessageHead, byte[] body) {
		this.mMessageHead = mMessageHead;
		this.body = body;
	}

	/**
	 * 获取要发送的字节流
	 * 
	 * @return byte[]
	 */
	public byte[] getBao() {
		// Header bytes come first, then the body unchanged. body must be non-null.
		byte[] b3 = new byte[getMessageHead().getBytes().length + body.length];
		for (int i = 0; i < b3.length; i++) {
			if (i < getMessageHead().getBytes().length) {
				b3[i] = getMessageHead().getBytes()[i];
			} else {
				b3[i] = body[i - getMessageHead().getBytes().length];
			}
		}
		// MessageHead.getBytes writes length, cmdId and seq low byte first. Swapping each pair
		// below sends them high byte first, as getMessage reads them. Example: length 12 leaves
		// getBytes as 0C 00 and goes out as 00 0C. The hex offsets assume two characters per byte.
		String hex = HexUtil.encodeHexStr(b3);
		// 交换length中间两个字节的位置
		String leng = hex.substring(4, 8);
		String left = leng.substring(0, 2);
		String right = leng.substring(2, 4);
		// 交换cmdID中间两个字节的位置
		String cmdId = hex.substring(8, 12);
		String left1 = cmdId.substring(0, 2);
		String right1 = cmdId.substring(2, 4);
		String seq = hex.substring(12, 16);
		// 只去掉消息头中length、cmdID和seq所在的位置
		hex = hex.substring(0, 4) + hex.substring(16);
		StringBuffer sb = new StringBuffer(hex);
		sb.insert(4, right);
		sb.insert(6, left);

		sb.insert(8, right1);
		sb.insert(10, left1);
		sb.insert(12, seq.substring(2, 4));
		sb.insert(14, seq.substring(0, 2));
		return hexStringToBytes(sb.toString());
	}
	
	public byte[] getBao_ff() {
		return HexUtilhexStringToBytes(getMessageHead().getHexString()
				+ HexUtil.encodeHexStr(body));
	}
	
	/**
	 * 小写字符串转大写，并将字符转成byte
	 * 
	 * @param hexString
	 * @return byte[]
	 */
	public static byte[] HexUtilhexStringToBytes(String hexString) {
		// Returns null for null or empty input. Input is uppercased so lowercase digits decode,
		// and an odd trailing character is dropped. Example: "0a1" gives the single byte 0x0A.
		byte[] bytes = null;
		if (hexString == null || hexString.equals("")) {

		} else {
			hexString = hexString.toUpperCase();
			int length = hexString.length() / 2;
			char[] hexChars = hexString.toCharArray();
			bytes = new byte[length];
			for (int i = 0; i < length; i++) {
				int pos = i * 2;
				bytes[i] = (byte) (HexUtilcharToByte(hexChars[pos]) << 4 | HexUtilcharToByte(hexChars[pos + 1]));
			}
		}
		return bytes;
	}

	/**
	 * 小写字符串转大写，并将字符转成byte
	 * 
	 * @param hexString
	 * @return byte[]
	 */
	public static byte[] hexStringToBytes(String hexString) {
		// Decodes the same way as HexUtilhexStringToBytes: null for null or empty input, and an
		// odd trailing character is ignored.
		byte[] bytes = null;
		if (hexString == null || hexString.equals("")) {
			return bytes;
		} else {
			hexString = hexString.toUpperCase();
			int length = hexString.length() / 2;
			char[] hexChars = hexString.toCharArray();
			bytes = new byte[length];
			for (int i = 0; i < length; i++) {
				int pos = i * 2;
				bytes[i] = (byte) (HexUtilcharToByte(hexChars[pos]) << 4 | HexUtilcharToByte(hexChars[pos + 1]));
			}
		}
		return bytes;
	}

	/**
	 * 将字符转成byte
	 * 
	 * @param c
	 * @return byte
	 */
	public static byte HexUtilcharToByte(char c) {
		// Gives 0 to 15 for a digit or uppercase A to F, and -1 for any other character.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	public byte[] getBody() {
		return body;
	}

	public MessageHead getMessageHead() {
		return mMessageHead;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public void setMessageHead(MessageHead mMessageHead) {
		this.mMessageHead = mMessageHead;
	}

}
