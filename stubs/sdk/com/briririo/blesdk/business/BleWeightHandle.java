// Stand-in for the vendor's scale parsing SDK (com.briririo.blesdk): body-fat scale parser.
//
// Frames from the scale (hex bytes):
//   21 rr              reply to the fat/unit setting, rr 00 = OK            -> 20003 "rr"
//   22                 scale asks for the user profile                       -> 20001 "23 nn ss hh aa"
//                      (nn user number, ss sex 0 male/1 female, hh height cm, aa age)
//   30 wH wL           live weight, 0.01 kg                                  -> 30001 Float (kg, or jin
//                                                                               = kg x 2 when unit "1")
//   31 ss wH wL zH zL  finished weighing: ss 00 live / 01 stored record, weight 0.01 kg,
//                      impedance in ohm                                      -> 20002 ack "32", then
//                      30002 MeasureResp (fat on, impedance > 0, profile set) else 30001
// Frame to the scale: parseFatAndUnit -> "20 ff uu" (ff 1 = measure fat, uu 1 = jin, 0 = kg).
// Any other or short frame -> 10001; a stored record while history is off -> 10002.
package com.briririo.blesdk.business;

import android.content.Context;

import com.briririo.blesdk.business.bean.MeasureResp;
import com.briririo.blesdk.business.bean.RequestData;
import com.briririo.blesdk.business.interf.IParseBack;

import java.util.Locale;

public class BleWeightHandle {
    private IParseBack back;
    private RequestData user = new RequestData();
    private int userNo;
    private boolean history;
    private boolean measureFat = true;
    private boolean jin;

    /** userNo: the user slot on the scale; history "1": also report records stored in the scale. */
    public BleWeightHandle init(String userNo, String history) {
        this.userNo = Integer.parseInt(userNo);
        this.history = "1".equals(history);
        return this;
    }

    public void initData(Context context, RequestData data) {
        user = data;
    }

    public void initIParseBack(IParseBack back) {
        this.back = back;
    }

    public String parseFatAndUnit(String fat, String unit) {
        measureFat = "1".equals(fat);
        jin = "1".equals(unit);
        return BleParseFactory.hex(0x20, measureFat ? 1 : 0, jin ? 1 : 0);
    }

    public void parseFromBle(String hex) {
        int[] f = BleParseFactory.bytes(hex);
        int type = f == null ? -1 : f[0];
        int need = type == 0x21 ? 2 : type == 0x22 ? 1 : type == 0x30 ? 3 : type == 0x31 ? 6 : Integer.MAX_VALUE;
        if (f == null || f.length < need) {
            send(10001, "bad frame: " + hex);
            return;
        }
        int height = number(user.getHeight());
        boolean male = number(user.getGender()) == 1;
        if (type == 0x21) {
            send(20003, BleParseFactory.hex(f[1]));
        } else if (type == 0x22) {
            send(20001, BleParseFactory.hex(0x23, userNo, male ? 0 : 1, height, number(user.getAge())));
        } else if (type == 0x30) {
            send(30001, weight(f) * (jin ? 2 : 1));
        } else {
            send(20002, BleParseFactory.hex(0x32));
            if (f[1] == 1 && !history) {
                send(10002, "stored record skipped");
                return;
            }
            float w = weight(f);
            int z = (f[4] << 8) | f[5];
            if (!measureFat || z == 0 || height <= 0) {
                send(30001, w * (jin ? 2 : 1));
                return;
            }
            int age = number(user.getAge());
            float h = height;
            // Fat-free mass from impedance (height²/Z), weight and sex.
            float ffm = 0.734f * h * h / z + 0.116f * w + (male ? 0.984f : 0) - 4.03f;
            float bone = ffm * 0.055f;
            float kcal = male ? 88.362f + 13.397f * w + 4.799f * h - 5.677f * age
                    : 447.593f + 9.247f * w + 3.098f * h - 4.330f * age;
            send(30002, new MeasureResp(text(w), text((w - ffm) / w * 100), text(bone),
                    text(ffm * 0.73f / w * 100), text(w / (h / 100 * h / 100)), text(kcal),
                    text((ffm - bone) / w * 100)));
        }
    }

    private static float weight(int[] f) {
        int at = f[0] == 0x30 ? 1 : 2;
        return ((f[at] << 8) | f[at + 1]) / 100f;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String text(float v) {
        return String.format(Locale.US, "%.1f", v);
    }

    private void send(int code, Object obj) {
        if (back != null) {
            back.parseResp(code, obj);
        }
    }
}
