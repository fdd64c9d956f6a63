/*
 * Stand-in for the B3 band SDK's controller (com.landicorp.android), with only the members
 * FenvetixMeSdkInfo calls. It connects over Bluetooth LE and reads each record from its own
 * characteristic; the get* reads block (at most 5 s each), so they must run off the main thread.
 *
 * GATT service 0000fe00-0000-1000-8000-00805f9b34fb, read characteristics (same base UUID):
 *   fe01 sleep:      n, then n items of 5 bytes: startHour startMinute endHour endMinute status
 *                    (status = LDSleepStatus ordinal: 0 start, 1 end, 2 off wrist, 3 light, 4 deep)
 *   fe02 sport:      year-2000 month day n, then n items of 7 bytes: hour run(2) walk(2) kcal(2)
 *   fe03 step size:  stride in cm (1 byte)
 *   fe04 heart rate: bpm (1 byte)
 * Numbers are unsigned big-endian. The connect listener runs on the Bluetooth callback thread.
 */
package com.landicorp.android.ldlklsdkcontroller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.fenvetix.platform.watch.listener.LKLDeviceConnectListener;
import com.landicorp.android.landibandb3sdk.bean.LDSleepRecord;
import com.landicorp.android.landibandb3sdk.bean.LDSportRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LDLKLBandControllerAdapter {
    private static final UUID SERVICE = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb");
    private static final UUID SLEEP = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb");
    private static final UUID SPORT = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb");
    private static final UUID STEP_SIZE = UUID.fromString("0000fe03-0000-1000-8000-00805f9b34fb");
    private static final UUID HEART_RATE = UUID.fromString("0000fe04-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private HashMap params = new HashMap();
    private volatile BluetoothGatt gatt;
    private LKLDeviceConnectListener listener;
    private final LinkedBlockingQueue<byte[]> reads = new LinkedBlockingQueue<>();

    public LDLKLBandControllerAdapter(Context context) {
        this.context = context;
    }

    /** key "btaddr": the band's Bluetooth address */
    public void setConnectParams(HashMap params) {
        this.params = params;
    }

    public void connectBLEBlueTooth(LKLDeviceConnectListener listener) {
        this.listener = listener;
        disConnect();
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice((String) params.get("btaddr"))
                .connectGatt(context, false, callback);
    }

    public void disConnect() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    public LDSleepRecord getCurrentSleepRecord() throws IOException, InterruptedException {
        byte[] v = read(SLEEP);
        List<LDSleepRecord.LDSleepRecordItem> items = new ArrayList<>();
        for (int k = 0, i = 1; k < (v[0] & 0xFF); k++, i += 5) {
            items.add(new LDSleepRecord.LDSleepRecordItem(v[i], v[i + 1], v[i + 2], v[i + 3],
                    LDSleepRecord.LDSleepStatus.values()[v[i + 4]]));
        }
        return new LDSleepRecord(items);
    }

    public LDSportRecord getCurrentSportRecord() throws IOException, InterruptedException {
        byte[] v = read(SPORT);
        List<LDSportRecord.LDSportRecordItem> items = new ArrayList<>();
        for (int k = 0, i = 4; k < (v[3] & 0xFF); k++, i += 7) {
            items.add(new LDSportRecord.LDSportRecordItem(v[i], u16(v, i + 1), u16(v, i + 3), u16(v, i + 5)));
        }
        return new LDSportRecord(2000 + (v[0] & 0xFF), v[1], v[2], items);
    }

    /** stride in cm */
    public int getStepSize() throws IOException, InterruptedException {
        return read(STEP_SIZE)[0] & 0xFF;
    }

    public int getHeartRate() throws IOException, InterruptedException {
        return read(HEART_RATE)[0] & 0xFF;
    }

    /**
     * kcal for the given steps: the walking stride is 0.415 x height (0.413 for women, gender 2), a
     * running stride 1.5 walking strides; about 0.5 kcal per kg and km walked, 1.0 per kg and km run.
     */
    public int getCalorie(int gender, int height, int weight, int age, int run, int walk) {
        double strideKm = height * (gender == 2 ? 0.413 : 0.415) / 100000.0;
        return (int) Math.round(weight * strideKm * (0.5 * walk + 1.5 * run));
    }

    private static int u16(byte[] v, int i) {
        return (v[i] & 0xFF) << 8 | (v[i + 1] & 0xFF);
    }

    private byte[] read(UUID id) throws IOException, InterruptedException {
        BluetoothGatt g = gatt;
        BluetoothGattService s = g == null ? null : g.getService(SERVICE);
        BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(id);
        if (c == null) {
            throw new IOException("band not connected");
        }
        reads.clear();
        if (!g.readCharacteristic(c)) {
            throw new IOException("read refused");
        }
        byte[] v = reads.poll(5, TimeUnit.SECONDS);
        if (v == null || v.length == 0) {
            throw new IOException("no answer from the band");
        }
        return v;
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else {
                gatt = null;
                g.close();
                listener.connectResult(false, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g.getService(SERVICE) != null) {
                listener.connectResult(true, 1);
            } else {
                listener.connectResult(false, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue();
            reads.offer(status == BluetoothGatt.GATT_SUCCESS && v != null ? v : new byte[0]);
        }
    };
}
