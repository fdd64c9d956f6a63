/*
 * Holds the eight-byte packet header: a one-byte magic number and version, then a total length,
 * command id and sequence number of two bytes each. getBytes lays the two-byte fields out low byte
 * first, which Message.getBao then swaps to high byte first. getHexString writes them high byte
 * first directly, matching what ManageMessage.getMessage parses.
 */
package com.melritix.a18369.aigodemo.message;

public class MessageHead {
    /**数据包头数据*/
    private char bMagicNumber;
    /**
     * Like bMagicNumber, this is filled from a single byte by getMessage, so it holds 0 to 255
     * there.
     */
    private char bVer;
    private short nLength;
    private short nCmdId;
    private short nSeq;

    public MessageHead(){}

    public MessageHead(char bMagicNumber,char bVer,short nLength,short nCmdId,short nSeq){
        this.bMagicNumber = bMagicNumber;
        this.bVer = bVer;
        this.nLength = nLength;
        this.nCmdId = nCmdId;
        this.nSeq = nSeq;
    }
    /**
     * Head 转化为byte[]
     */
    public byte[] getBytes() {
        byte[] bytes;
        bytes = new byte[8];
        //重组数据头

        bytes[0] = (byte) getbMagicNumber();
        bytes[1] = (byte) getbVer();
        int len = getnLength();
        // Each loop stores the low byte first: a length of 12 gives bytes[2] 0x0C and bytes[3]
        // 0x00. A negative short keeps its two's-complement bytes, because only two bytes are
        // taken.
        for (int i = 2; i <=3; i++) {
            bytes[i] = new Integer(len & 0xFF).byteValue();
            len =len>>8;
        }
        int cmd = getnCmdId();
        for (int i = 4; i <= 5; i++) {
            bytes[i] = new Integer(cmd & 0xFF).byteValue();
            cmd =cmd>>8;
        }
        int seq = getnSeq();
        for (int i = 6; i <=7; i++) {
            bytes[i] = new Integer(seq & 0xFF).byteValue();
            seq =seq>>8;
        }
        return bytes;
    }

    public String getHexString(){
        StringBuilder sb = new StringBuilder();
        // The eight header bytes as hex, each field high byte first, the layout getMessage reads:
        // a length of 12 appends "000c".
        sb.append(String.format("%02x", getbMagicNumber() & 0xFF)).append(String.format("%02x", getbVer() & 0xFF))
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
