// Stand-in for the FastBle 1.x library (com.clj.fastble, not on Maven Central): its hex helper.
package com.clj.fastble.utils;

public class HexUtil {
    private static final char[] DIGITS_LOWER = "0123456789abcdef".toCharArray();

    /**
     * Two lower-case hex digits per byte, e.g. {0x0A, (byte) 0xFE} gives "0afe".
     */
    public static String encodeHexStr(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS_LOWER[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS_LOWER[data[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * "2B44EFD9" gives {0x2B, 0x44, 0xEF, 0xD9}; either case is accepted. Null or "" gives null;
     * an odd trailing digit is dropped.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        char[] hexChars = hexString.toUpperCase().toCharArray();
        byte[] d = new byte[hexChars.length / 2];
        for (int i = 0; i < d.length; i++) {
            d[i] = (byte) (charToByte(hexChars[2 * i]) << 4 | charToByte(hexChars[2 * i + 1]));
        }
        return d;
    }

    /**
     * Value of an upper-case hex digit (-1 for any other char).
     */
    public static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}
