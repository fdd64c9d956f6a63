/*
 * Converts a byte array to a hex string twice its length; an empty array gives an empty string.
 */
package cn.jalvovio.core.lib.bluetooth.utils;

/**
 * 十六进制工具
 */
public class HexUtil {

    /**
     * Two lower-case hex digits per byte, no separators: {0x0A, (byte) 0xFF} -> "0aff".
     */
    public static String encodeHexStr(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
