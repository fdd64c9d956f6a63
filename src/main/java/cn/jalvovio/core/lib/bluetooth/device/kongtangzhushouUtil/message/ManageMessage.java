/*
 * Parses received bytes into a Message with an 8-byte header and a body, and builds outgoing
 * Messages from a command id and body.
 */
package cn.jalvovio.core.lib.bluetooth.device.kongtangzhushouUtil.message;

public class ManageMessage {
	/**
	 * 获取蓝牙传过来的消息的data对象
	 * 
	 * @param data
	 * @return Message
	 */
	public static Message getMessage(byte[] data) {
		MessageHead mMessageHead = new MessageHead();
		Message m = new Message(mMessageHead, data);
		byte[] b = new byte[8];
		// Input under 8 bytes leaves the rest of b zero, so missing header fields read as 0.
		System.arraycopy(data, 0, b, 0, Math.min(data.length, 8));

		mMessageHead.setbMagicNumber((char) (b[0] & 0xFF));
		mMessageHead.setbVer((char) (b[1] & 0xFF));

		// Each two-byte field is read high byte first: bytes 00 0C give 12.
		short len = (short) (((b[2] & 0xFF) << 8) + (b[3] & 0xFF));
		mMessageHead.setnLength(len);
		int nCmd = ((b[4] & 0xFF) << 8) + (b[5] & 0xFF);
		mMessageHead.setnCmdId((short) nCmd);
		int nSeq = ((b[6] & 0xFF) << 8) + (b[7] & 0xFF);
		mMessageHead.setnSeq((short) nSeq);

		m.setMessageHead(mMessageHead);
		// The body ends at the header length or the data end, whichever comes first: len 12 with
		// 20 bytes gives 4 body bytes.
		int bodyLength = Math.max(0, Math.min(len, data.length) - 8);
		byte[] body = new byte[bodyLength];

		if (bodyLength > 0) {
			System.arraycopy(data, 8, body, 0, bodyLength);
		}

		m.setBody(body);
		return m;
	}

	/**
	 * 为要发送蓝牙发送的消息设置消息头，并生成data对象
	 * 
	 * @param bodyType
	 *            消息类型ID
	 * @param body
	 *            消息体内容
	 * @return Message
	 */
	public static Message setMessage(int bodyType, byte[] body) {
		MessageHead mMessageHead = new MessageHead();
		Message m = new Message(mMessageHead, body);
		mMessageHead.setbMagicNumber((char) 0xFE);
		mMessageHead.setbVer((char) 1);
		// Length counts the 8 header bytes plus the body, and seq is always 0.
		mMessageHead.setnLength((short) (8 + body.length));
		mMessageHead.setnCmdId((short) bodyType);
		mMessageHead.setnSeq((short) 0);
		m.setMessageHead(mMessageHead);
		m.setBody(body);
		return m;
	}

}
