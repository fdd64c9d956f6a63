package com.melritix.a18369.aigodemo.message;

import com.clj.fastble.utils.HexUtil;

public class Message {

    private MessageHead mMessageHead;
    private byte[] body;

    public Message(){

    }
    public Message(MessageHead mMessageHead,byte[] body){
        this.mMessageHead = mMessageHead;
        this.body = body;
    }

    /**
     * Builds the header followed by the body, then swaps the two bytes of nLength, of nCmdId and of
     * nSeq, so each goes out high byte first as getMessage reads it. body must not be null.
     */
    public byte[] getBao() {
        /***
         * 发给蓝牙端口的数据,高低位交换是在封装的时候进行的
         */

        byte[] byteHead = getMessageHead().getBytes();
        byte[] bsBaoHead = new byte[byteHead.length + body.length];

        for (int i = 0; i < bsBaoHead.length; i++) {
            if (i < getMessageHead().getBytes().length) {
                //Head据数据
                bsBaoHead[i] = getMessageHead().getBytes()[i];
            }else{
                //不包含Head据长度数据
                bsBaoHead[i]=body[i-getMessageHead().getBytes().length];
            }
        }
        /**
         * 交换高低位数据，
         */
        String strBaoHead = HexUtil.encodeHexStr(bsBaoHead);

        // Hex chars 4-8 hold header bytes 2-3 (length), chars 8-12 bytes 4-5 (command id) and
        // chars 12-16 bytes 6-7 (sequence).
        String lengthHex = strBaoHead.substring(4, 8);
        String lengthFirst = lengthHex.substring(0, 2);
        String lengthSecond = lengthHex.substring(2, 4);

        String cmdIdHex = strBaoHead.substring(8, 12);
        String cmdIdFirst = cmdIdHex.substring(0, 2);
        String cmdIdSecond = cmdIdHex.substring(2, 4);

        String seqHex = strBaoHead.substring(12, 16);

        // Only the header's field positions are cut, so body bytes equal to them stay.
        String withoutLength = strBaoHead.substring(0, 4) + strBaoHead.substring(8);
        String withoutFields = withoutLength.substring(0, 4) + withoutLength.substring(12);

        // Reinserting after the 4 chars of magic and version reverses each pair: length 12,
        // written as 0C 00, goes out as 00 0C.
        StringBuffer sb = new StringBuffer(withoutFields);
        sb.insert(4, lengthSecond);
        sb.insert(6, lengthFirst);
        sb.insert(8, cmdIdSecond);
        sb.insert(10, cmdIdFirst);
        sb.insert(12, seqHex.substring(2, 4));
        sb.insert(14, seqHex.substring(0, 2));

        return hexStringToBytes(sb.toString());
    }

    /**
     * 将指定字符串src，以每两个字符分割转换为16进制形式
     *           如："2B44EFD9" --> byte[]{0x2B, 0x44, 0xEF, 0xD9}
     * @return byte[]
     */
    public static byte[] hexStringToBytes(String hexString) {
        // Null or empty input returns null. An odd trailing character is dropped.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (HexUtil.charToByte(hexChars[pos]) << 4 | HexUtil.charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    public byte[] getBao_ff() {
        String hex = getMessageHead().getHexString() + HexUtil.encodeHexStr(body);
        return HexUtil.hexStringToBytes(hex);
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
