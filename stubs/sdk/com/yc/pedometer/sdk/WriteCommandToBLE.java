// Stand-in for the vendor's band SDK (com.yc.pedometer): commands to the band. Each one is written
// to characteristic 0000ff01-… and the band answers "81 cmd rr" when done (see DataProcessing).
//
//   01 yy MM dd HH mm ss        set the clock (yy = year - 2000; sent by the SDK after connecting)
//   02 h w t gH gL f r          user info: height cm, weight kg, screen-on seconds, step goal,
//                               flags (bit 0 metric units, bit 1 24-hour clock), heart-rate alarm bpm
//   03 / 04 / 05                send stored steps / sleep / heart rate, then "81 0x 00"
//   06 n                        heart-rate test (n = mode), live readings come as frame 85
//   07 n                        vibrate n times
//   08                          ask whether a password is set
//   09 apdu…                    APDU to the band's secure channel
//   0A                          close the secure channel
package com.yc.pedometer.sdk;

import android.content.Context;

import java.util.Calendar;

public class WriteCommandToBLE {
    private static WriteCommandToBLE instance;

    private final Context context;

    private WriteCommandToBLE(Context context) {
        this.context = context;
    }

    public static synchronized WriteCommandToBLE getInstance(Context context) {
        if (instance == null) {
            instance = new WriteCommandToBLE(context.getApplicationContext());
        }
        return instance;
    }

    /** "0a1B" -> {0x0A, 0x1B}; an odd last digit is dropped */
    public static byte[] hexString2Bytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private void send(int... frame) {
        byte[] b = new byte[frame.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) frame[i];
        }
        BLEServiceOperate.getInstance(context).getBleService().write(b);
    }

    void syncTime() {
        Calendar c = Calendar.getInstance();
        send(0x01, c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    public void sendStepLenAndWeightToBLE(int height, int weight, int screenOnSeconds, int stepGoal,
                                          boolean metric, boolean hour24, int rateAlarm) {
        UTESQLOperate.getInstance(context).setBody(height, weight);
        send(0x02, height, weight, screenOnSeconds, stepGoal >> 8, stepGoal, (metric ? 1 : 0) | (hour24 ? 2 : 0),
                rateAlarm);
    }

    public void syncAllStepData() {
        send(0x03);
    }

    public void syncAllSleepData() {
        send(0x04);
    }

    public void syncAllRateData() {
        send(0x05);
    }

    public void sendRateTestCommand(int mode) {
        send(0x06, mode);
    }

    public void sendQQWeChatVibrationCommand(int times) {
        send(0x07, times);
    }

    public void sendToQueryPasswardStatus() {
        send(0x08);
    }

    public void sendAPDUToBLE(byte[] apdu) {
        byte[] frame = new byte[apdu.length + 1];
        frame[0] = 0x09;
        System.arraycopy(apdu, 0, frame, 1, apdu.length);
        BLEServiceOperate.getInstance(context).getBleService().write(frame);
    }

    public void closeBLEchannel() {
        send(0x0A);
    }
}
