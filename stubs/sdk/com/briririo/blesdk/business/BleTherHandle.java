// Stand-in for the vendor's thermometer parsing SDK (com.briririo.blesdk): thermometer parser.
//
// Frames from the thermometer (hex bytes; temperatures are unsigned big-endian, 0.01 °C):
//   a0                         connect request   -> 20001 TherConnectBean, reply "b0 yy MM dd HH mm ss"
//                                                   (the phone's clock, yy = year - 2000)
//   a1 tH tL                   live reading      -> 21002 TherRealTimeBean, ack "b1"
//   a2 n {yy MM dd HH mm tH tL}*n  stored readings -> 21003 TherHistoryBean, ack "b2 n"
//   a4 rr                      setting result    -> 21004 CommonSetBean, ok when rr = 00
// Any other or short frame -> 10001.
package com.briririo.blesdk.business;

import com.briririo.blesdk.business.bean.CommonSetBean;
import com.briririo.blesdk.business.bean.TempBean;
import com.briririo.blesdk.business.bean.TherConnectBean;
import com.briririo.blesdk.business.bean.TherHistoryBean;
import com.briririo.blesdk.business.bean.TherRealTimeBean;
import com.briririo.blesdk.business.interf.IParseBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class BleTherHandle {
    private IParseBack back;

    public void initIParseBack(IParseBack back) {
        this.back = back;
    }

    public void parseFromBle(String hex) {
        int[] f = BleParseFactory.bytes(hex);
        int type = f == null ? -1 : f[0];
        int need = type == 0xA0 ? 1 : type == 0xA1 ? 3 : type == 0xA2 ? (f.length > 1 ? 2 + 7 * f[1] : 2)
                : type == 0xA4 ? 2 : Integer.MAX_VALUE;
        if (f == null || f.length < need) {
            send(10001, "bad frame: " + hex);
        } else if (type == 0xA0) {
            Calendar c = Calendar.getInstance();
            send(20001, new TherConnectBean(BleParseFactory.hex(0xB0, c.get(Calendar.YEAR) - 2000,
                    c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE), c.get(Calendar.SECOND))));
        } else if (type == 0xA1) {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Calendar.getInstance().getTime());
            send(21002, new TherRealTimeBean(BleParseFactory.hex(0xB1), new TempBean(temp(f, 1), now)));
        } else if (type == 0xA2) {
            List<TempBean> list = new ArrayList<>();
            for (int i = 2; i + 7 <= need; i += 7) {
                String time = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d",
                        2000 + f[i], f[i + 1], f[i + 2], f[i + 3], f[i + 4]);
                list.add(new TempBean(temp(f, i + 5), time));
            }
            send(21003, new TherHistoryBean(BleParseFactory.hex(0xB2, f[1]), list));
        } else {
            send(21004, new CommonSetBean(f[1] == 0));
        }
    }

    private static float temp(int[] f, int at) {
        return ((f[at] << 8) | f[at + 1]) / 100f;
    }

    private void send(int code, Object obj) {
        if (back != null) {
            back.parseResp(code, obj);
        }
    }
}
