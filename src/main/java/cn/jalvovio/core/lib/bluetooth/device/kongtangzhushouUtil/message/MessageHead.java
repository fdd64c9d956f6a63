/*
 * Holds the five header fields of a packet and serializes them as 8 bytes or as 16 hex characters.
 * getBytes and getHexString put the two-byte fields in opposite byte orders, so callers must know
 * which one they use.
 */
package cn.jalvovio.core.lib.bluetooth.device.kongtangzhushouUtil.message;

public class MessageHead {
	/**
	 * unsigned char 变量的魔数，数据包开始的第一个字节，发送时为0xFE
	 */
	private char bMagicNumber;

	/**
	 * unsigned char 变量的版本号，发送时为1
	 */
	private char bVer;

	/**
	 * unsigned short 变量的数据包总长度（消息头8字节加消息体）
	 */
	private short nLength;

	/**
	 * unsigned short 变量的数据包的命令字 消息定义
	 */
	private short nCmdId;

	/**
	 * unsigned short 变量的数据包的序列号
	 */
	private short nSeq;

	public MessageHead() {

	}

	/**
	 * Sets all five fields at once, whereas the no-arg constructor leaves them zero to be filled
	 * by setters, as ManageMessage does.
	 */
	public MessageHead(char bMagicNumber, char bVer, short nLength,
			short nCmdId, short nSeq) {
		this.bMagicNumber = bMagicNumber;
		this.bVer = bVer;
		this.nLength = nLength;
		this.nCmdId = nCmdId;
		this.nSeq = nSeq;
	}

	/**
	 * 转成8字节的字节流
	 * 
	 * @return byte[]
	 */
	public byte[] getBytes() {
		byte[] b1 = new byte[8];
		// Casting the char keeps only its low 8 bits, so the magic number and the version take one
		// byte each.
		b1[0] = (byte) getbMagicNumber();
		b1[1] = (byte) getbVer();
		int nLengths = getnLength();
		// Writes low byte first: length 12 (0x000C) gives b1[2]=0C and b1[3]=00, and the shift
		// after each byte moves the next 8 bits down.
		for (int i = 2; i <= 3; i++) {
			b1[i] = new Integer(nLengths & 0xff).byteValue();
			nLengths = nLengths >> 8;
		}
		int cmdID = getnCmdId();
		for (int i = 4; i <= 5; i++) {
			b1[i] = new Integer(cmdID & 0xff).byteValue();
			cmdID = cmdID >> 8;
		}
		int nSeq = getnSeq();
		for (int i = 6; i <= 7; i++) {
			b1[i] = new Integer(nSeq & 0xff).byteValue();
			nSeq = nSeq >> 8;
		}
		return b1;
	}

	public String getHexString() {
		// The & 0xFF and & 0xFFFF masks turn negative values into their unsigned form, so a seq of
		// -1 prints as ffff instead of a signed number.
		StringBuilder sb = new StringBuilder();
		// The eight header bytes as hex, each field high byte first, the layout getMessage reads.
		sb.append(String.format("%02x", getbMagicNumber() & 0xFF))
				.append(String.format("%02x", getbVer() & 0xFF))
				.append(String.format("%04x", getnLength() & 0xFFFF))
				.append(String.format("%04x", getnCmdId() & 0xFFFF))
				.append(String.format("%04x", getnSeq() & 0xFFFF));
		return sb.toString();
	}

	public char getbMagicNumber() {
		return bMagicNumber;
	}

	public char getbVer() {
		return bVer;
	}

	public short getnCmdId() {
		return nCmdId;
	}

	public short getnLength() {
		return nLength;
	}

	public short getnSeq() {
		return nSeq;
	}

	public void setbMagicNumber(char bMagicNumber) {
		this.bMagicNumber = bMagicNumber;
	}

	public void setbVer(char bVer) {
		this.bVer = bVer;
	}

	public void setnCmdId(short nCmdId) {
		this.nCmdId = nCmdId;
	}

	public void setnLength(short nLength) {
		this.nLength = nLength;
	}

	public void setnSeq(short nSeq) {
		this.nSeq = nSeq;
	}

}
