// Stand-in for the vendor's thermometer SDK (com.norribex.leyulib): the frame decoder the app feeds
// with the raw notification bytes of characteristic 0xFFF1 (service 0xFFF0). The app does the GATT
// work itself.
//
// Frame (4 bytes; may arrive split over several notifications, bytes before a header are dropped):
//   AA  kind  tH  tL      kind 01 = live reading, 02 = stored reading;
//                         temperature = signed 16-bit big-endian tH tL, in 0.01 °C.
package com.norribex.leyulib;

import java.util.Arrays;

public class LeYuClass {
    private static final int HEADER = 0xAA;
    private static final int FRAME_LENGTH = 4;

    private LeYuDataCallback callback;
    private byte[] buffer = new byte[0];

    public void setMultimeterDataCallback(LeYuDataCallback callback) {
        this.callback = callback;
    }

    public void AddMeterBuffer(byte[] data) {
        if (data == null) {
            return;
        }
        byte[] joined = Arrays.copyOf(buffer, buffer.length + data.length);
        System.arraycopy(data, 0, joined, buffer.length, data.length);
        int start = 0;
        while (start < joined.length) {
            if ((joined[start] & 0xFF) != HEADER) {
                start++;
                continue;
            }
            if (joined.length - start < FRAME_LENGTH) {
                break;
            }
            float temp = (short) (((joined[start + 2] & 0xFF) << 8) | (joined[start + 3] & 0xFF)) / 100f;
            int kind = joined[start + 1];
            start += FRAME_LENGTH;
            Object reading = kind == 1 ? new LeYuRealData(temp) : kind == 2 ? new LeYuDataLog(temp) : null;
            if (reading != null && callback != null) {
                callback.onData(reading);
            }
        }
        buffer = Arrays.copyOfRange(joined, start, joined.length);
    }
}
