/*
 * Converts between raw packets and Message objects: getMessage splits an 8-byte header, read high
 * byte first, from the bytes that follow it, and setMessage builds an outgoing Message with a
 * fixed magic number and version and a length that counts the header.
 */
package com.melritix.a18369.aigodemo.message;

public class ManageMessage {

    /**
     * 格式化数据
     * */
    public static Message getMessage(byte[] body){
        MessageHead mMessageHead = new MessageHead();
        Message mMessage = new Message(mMessageHead,body);

        // A null or short input leaves the missing header bytes as zero, so the header still
        // parses.
        byte[] headBytes = new byte[8];
        if (body!=null){
            System.arraycopy(body,0,headBytes,0,Math.min(body.length,8));
        }

        //封装数据包头信息
        mMessageHead.setbMagicNumber((char) (headBytes[0] & 0xFF));
        mMessageHead.setbVer((char) (headBytes[1] & 0xFF));

        short nLength = (short) (((headBytes[2] & 0xFF)<<8) + (headBytes[3] & 0xFF));
        mMessageHead.setnLength(nLength);

        short nCmdId = (short) (((headBytes[4] & 0xFF)<<8) + (headBytes[5] & 0xFF));
        mMessageHead.setnCmdId(nCmdId);

        short nSeq = (short) (((headBytes[6] & 0xFF) << 8) + (headBytes[7] & 0xFF));
        mMessageHead.setnSeq(nSeq);

        mMessage.setMessageHead(mMessageHead);

        //封装数据包数据
        byte[] bodyBytes;
        int available = body == null ? 0 : body.length;
        // nLength counts the header, so with nLength 12 and 20 bytes available, bytes 8 to 11
        // become the body; a length above 32767 turns negative as a short and yields an empty
        // body.
        int bodyLength = Math.min(nLength, available) - 8;
        if (bodyLength > 0){
            bodyBytes = new byte[bodyLength];
            System.arraycopy(body,8,bodyBytes,0,bodyLength);
            mMessage.setBody(bodyBytes);
        }else {
            mMessage.setBody(new byte[]{});
        }
        return mMessage;
    }
    /**
     * 格式化数据
     * */
    public static Message setMessage(int nCmdId, byte[] body){
        MessageHead mMessageHead = new MessageHead();
        Message mMessage = new Message(mMessageHead,body);

        //封装数据包头信息
        mMessageHead.setbMagicNumber((char) 0xFE);
        mMessageHead.setbVer((char) 0x01);
        // body must not be null, and the total wraps once it exceeds 32767.
        short nLength = (short) (body.length + 8);
        mMessageHead.setnLength(nLength);
        mMessageHead.setnCmdId((short) nCmdId);
        mMessageHead.setnSeq((short) 0);

        mMessage.setMessageHead(mMessageHead);

        //封装数据包数据
        mMessage.setBody(body);

        return mMessage;
    }


}
