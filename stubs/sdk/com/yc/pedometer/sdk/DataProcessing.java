// Stand-in for the vendor's band SDK (com.yc.pedometer): decodes the band's notifications
// (characteristic 0000ff02-…), stores them in UTESQLOperate and reports them.
//
//   81 cmd rr                   command cmd done (rr 00 = OK) -> ICallback.OnResult: 01 -> 6,
//                               02 -> 8, 03 -> 2 (after onStepChange with today's totals),
//                               04 -> 5 (after onSleepChange), 05 -> 23, 08 -> 40 + rr (41 = password set)
//   82 yy MM dd HH m sH sL t    steps in that hour: m 0 walking / 1 running, count, t active minutes
//   83 yy MM dd HH mm s t       sleep segment from that minute: s 0 deep / 1 light / 2 awake,
//                               t minutes; a segment from 18:00 on counts for the next day
//   84 yy MM dd HH mm b         heart rate b bpm at that minute
//   85 b s                      live heart rate (rate test): b bpm, s state -> onRateChange
//   86 major minor              firmware version -> broadcast READ_BLE_VERSION_ACTION
//   87 p                        battery p % -> broadcast READ_BATTERY_ACTION
package com.yc.pedometer.sdk;

import android.content.Context;
import android.content.Intent;

import com.yc.pedometer.utils.CalendarUtils;
import com.yc.pedometer.utils.GlobalVariable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DataProcessing {
    private static DataProcessing instance;

    private final Context context;
    private StepChangeListener stepListener;
    private SleepChangeListener sleepListener;
    private RateChangeListener rateListener;

    private DataProcessing(Context context) {
        this.context = context;
    }

    public static synchronized DataProcessing getInstance(Context context) {
        if (instance == null) {
            instance = new DataProcessing(context.getApplicationContext());
        }
        return instance;
    }

    public void setOnStepChangeListener(StepChangeListener listener) {
        stepListener = listener;
    }

    public void setOnSleepChangeListener(SleepChangeListener listener) {
        sleepListener = listener;
    }

    public void setOnRateListener(RateChangeListener listener) {
        rateListener = listener;
    }

    void parse(byte[] value, ICallback callback) {
        int n = value == null ? 0 : value.length;
        int[] f = new int[n];
        for (int i = 0; i < n; i++) {
            f[i] = value[i] & 0xFF;
        }
        UTESQLOperate db = UTESQLOperate.getInstance(context);
        int type = n == 0 ? -1 : f[0];
        if (type == 0x81 && n >= 3) {
            int cmd = f[1];
            if (cmd == 0x03 && stepListener != null) {
                stepListener.onStepChange(db.queryStepOneDayAllInfo(CalendarUtils.getCalendar(0)));
            } else if (cmd == 0x04 && sleepListener != null) {
                sleepListener.onSleepChange();
            }
            int status = cmd == 1 ? 6 : cmd == 2 ? 8 : cmd == 3 ? 2 : cmd == 4 ? 5 : cmd == 5 ? 23 : cmd == 8 ? 40 + f[2] : -1;
            if (status >= 0 && callback != null) {
                callback.OnResult(f[2] == 0 || cmd == 8, status);
            }
        } else if (type == 0x82 && n >= 9) {
            db.putSteps(day(at(f, 0)), f[4], f[5] & 1, (f[6] << 8) | f[7], f[8]);
        } else if (type == 0x83 && n >= 8) {
            Calendar start = at(f, f[5]);
            Calendar night = (Calendar) start.clone();
            night.add(Calendar.HOUR_OF_DAY, 6);
            db.putSleep(day(night), start.getTimeInMillis(), f[4] * 60 + f[5], f[6], f[7]);
        } else if (type == 0x84 && n >= 7) {
            db.putRate(day(at(f, f[5])), f[4] * 60 + f[5], f[6], false);
        } else if (type == 0x85 && n >= 3) {
            Calendar now = Calendar.getInstance();
            db.putRate(day(now), now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), f[1], true);
            if (rateListener != null) {
                rateListener.onRateChange(f[1], f[2]);
            }
        } else if (type == 0x86 && n >= 3) {
            context.sendBroadcast(new Intent(GlobalVariable.READ_BLE_VERSION_ACTION).putExtra("version", f[1] + "." + f[2]));
        } else if (type == 0x87 && n >= 2) {
            context.sendBroadcast(new Intent(GlobalVariable.READ_BATTERY_ACTION).putExtra("battery", f[1]));
        }
    }

    /** the time in bytes 1..4 (yy MM dd HH) and the given minute */
    private static Calendar at(int[] f, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + f[1], f[2] - 1, f[3], f[4], minute);
        return c;
    }

    private static String day(Calendar c) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime());
    }
}
