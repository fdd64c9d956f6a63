// Stand-in for the vendor's scale BLE SDK (com.landatia.sdk.ble): frame helpers for the scale's
// result characteristic 1a2ea400-75b9-11e2-be05-0002a5d5c51b and user characteristic
// 29f11080-75b9-11e2-8bf6-0002a5d5c51b (service f433bd80-75b8-11e2-97d9-0002a5d5c51b).
//
// From the scale (all multi-byte values big-endian):
//   1d w1 w2 w3 w4          live weight: w1..w4 / 10^d kg (d = low nibble of byte 0)
//   xx xx 00 00 wH wL       stable weight in 0.1 kg: the app answers with the user frame
//   xx xx a b wH wL fH fL waH waL bH bL mH mL v rH rL   (a,b not both 0) result: weight, fat %,
//                           water %, bone kg, muscle % (all 0.1), visceral fat, BMR kcal;
//                           fH or fL = FF means the scale measured no composition.
// To the scale: 10 00 s a h  (s 00 male / 01 female, a age, h height cm).
package com.landatia.sdk.ble;

public class ScalesUtils {

    public static String bytesToHexString(byte[] src) {
        if (src == null || src.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /** kg, or 0 for a frame shorter than 5 bytes */
    public static float parseWeight(byte[] src) {
        if (src == null || src.length < 5) {
            return 0;
        }
        long raw = 0;
        for (int i = 1; i <= 4; i++) {
            raw = (raw << 8) | (src[i] & 0xFF);
        }
        return (float) (raw / Math.pow(10, src[0] & 0x0F));
    }

    /** null when the frame is too short or carries no composition */
    public static EvaluationResultBean decodeUpdata(byte[] src, User user) {
        if (src == null || src.length < 17 || (src[6] & 0xFF) == 0xFF || (src[7] & 0xFF) == 0xFF) {
            return null;
        }
        EvaluationResultBean r = new EvaluationResultBean();
        r.weight = word(src, 4) / 10f;
        r.fatWeight = word(src, 6) / 10f;
        r.waterWeight = word(src, 8) / 10f;
        r.boneWeight = word(src, 10) / 10f;
        r.muscleWeight = word(src, 12) / 10f;
        r.bmr = word(src, 15);
        if (user.height > 0) {
            r.bmi = Math.round(r.weight * 100000f / (user.height * user.height)) / 10f;
        }
        return r;
    }

    public static byte[] packageDownData(User user) {
        return new byte[]{0x10, 0x00, (byte) (user.sex == 1 ? 0 : 1), (byte) user.age, (byte) user.height};
    }

    private static int word(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }
}
