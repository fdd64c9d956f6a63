// Stand-in for the vendor's scale/thermometer parsing SDK (com.briririo.blesdk): hands out the two
// parsers. The app does the GATT work (UART-style service 6e400001-…, notify 6e400003-…, write
// 6e400002-…) and passes each notification as lower-case hex; the parsers answer through IParseBack.
package com.briririo.blesdk.business;

public class BleParseFactory {
    private static final BleWeightHandle WEIGHT = new BleWeightHandle();
    private static final BleTherHandle THER = new BleTherHandle();

    public static BleWeightHandle getHandle() {
        return WEIGHT;
    }

    public static BleTherHandle getTherHandle() {
        return THER;
    }

    /** "a1ff" -> {0xA1, 0xFF}; null if the text is not whole hex bytes. */
    static int[] bytes(String hex) {
        if (hex == null || hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]+")) {
            return null;
        }
        int[] out = new int[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    static String hex(int... bytes) {
        StringBuilder sb = new StringBuilder();
        for (int b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
