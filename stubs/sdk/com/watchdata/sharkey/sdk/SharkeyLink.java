/*
 * Stand-in for the Sharkey band SDK's link to the band (com.watchdata.sharkey.sdk): the connection and
 * common-function APIs of WoQiShouHuanSdkInfo, over Bluetooth LE. Blocking calls wait at most 10 s.
 *
 * GATT service 0000fb00-0000-1000-8000-00805f9b34fb, characteristics (same base UUID):
 *   fb01 control (write, notify; CCCD 2902): host writes 01 = pair, 02 code... = pair code (ASCII),
 *        03 = connect; the band notifies one byte, the connection state (ISharkeyConnListener).
 *   fb02 time (write):  year-2000 month day hour minute second
 *   fb03 steps (read):  n, then n records of 13 bytes: type all(4) run(4) walk(4), newest first
 *   fb04 sleep (read):  startHour startMinute, then one byte per 10-minute slot (0 awake, 1 light, 2 deep)
 * Numbers are big-endian. The connection listener runs on the Bluetooth callback thread.
 */
package com.watchdata.sharkey.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.watchdata.sharkey.sdk.api.comm.ISharkeyCommApi;
import com.watchdata.sharkey.sdk.api.comm.bean.PedoData;
import com.watchdata.sharkey.sdk.api.comm.bean.PedoRes;
import com.watchdata.sharkey.sdk.api.conn.ISharkeyConnApi;
import com.watchdata.sharkey.sdk.api.conn.ISharkeyConnListener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class SharkeyLink extends BluetoothGattCallback implements ISharkeyConnApi, ISharkeyCommApi {
    private static final UUID SERVICE = UUID.fromString("0000fb00-0000-1000-8000-00805f9b34fb");
    private static final UUID CONTROL = UUID.fromString("0000fb01-0000-1000-8000-00805f9b34fb");
    private static final UUID TIME = UUID.fromString("0000fb02-0000-1000-8000-00805f9b34fb");
    private static final UUID STEPS = UUID.fromString("0000fb03-0000-1000-8000-00805f9b34fb");
    private static final UUID SLEEP = UUID.fromString("0000fb04-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final SharkeyFuncImpl func;
    // the result of the GATT operation in flight: an Integer status, or the bytes read
    private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private volatile BluetoothGatt gatt;
    private volatile int status;
    private ISharkeyConnListener listener;

    SharkeyLink(Context context, SharkeyFuncImpl func) {
        this.context = context;
        this.func = func;
    }

    @Override
    public int getConnStatus() {
        return status;
    }

    @Override
    public void setConnStatusListener(ISharkeyConnListener listener) {
        this.listener = listener;
    }

    @Override
    public int handShake(Sharkey sharkey) {
        func.stopScan();
        disConnect();
        answers.clear();
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sharkey.getMac()).connectGatt(context, false, this);
        return Integer.valueOf(0).equals(await(true)) ? 0 : -1;
    }

    @Override
    public int pair() {
        return write(CONTROL, new byte[]{1});
    }

    @Override
    public int pairConfirm(String code) {
        byte[] c = code.getBytes(StandardCharsets.US_ASCII);
        byte[] v = new byte[c.length + 1];
        v[0] = 2;
        System.arraycopy(c, 0, v, 1, c.length);
        return write(CONTROL, v);
    }

    @Override
    public void connect(Sharkey sharkey) {
        write(CONTROL, new byte[]{3});
    }

    @Override
    public void disConnect() {
        BluetoothGatt g = gatt;
        gatt = null;
        status = 0;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    @Override
    public void setTime() {
        Calendar c = Calendar.getInstance();
        write(TIME, new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)});
    }

    @Override
    public PedoRes getPedo(int count) {
        byte[] v = read(STEPS);
        List<PedoData> list = new ArrayList<>();
        for (int k = 0; v != null && k < Math.min(count, v[0] & 0xFF) && 14 + 13 * k <= v.length; k++) {
            ByteBuffer b = ByteBuffer.wrap(v, 1 + 13 * k, 13);
            list.add(new PedoData(b.get(), b.getInt(), b.getInt(), b.getInt()));
        }
        return new PedoRes(list.isEmpty() ? 1 : 0, list);
    }

    @Override
    public byte[] getSleepData() {
        return read(SLEEP);
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGatt g, UUID id) {
        BluetoothGattService s = g == null ? null : g.getService(SERVICE);
        return s == null ? null : s.getCharacteristic(id);
    }

    private Object await(boolean started) {
        try {
            return started ? answers.poll(10, TimeUnit.SECONDS) : null;
        } catch (InterruptedException e) {
            return null;
        }
    }

    private int write(UUID id, byte[] value) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = characteristic(g, id);
        if (c == null) {
            return -1;
        }
        answers.clear();
        c.setValue(value);
        Object r = await(g.writeCharacteristic(c));
        return r instanceof Integer ? (Integer) r : -1;
    }

    private byte[] read(UUID id) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = characteristic(g, id);
        if (c == null) {
            return null;
        }
        answers.clear();
        Object r = await(g.readCharacteristic(c));
        return r instanceof byte[] && ((byte[]) r).length > 0 ? (byte[]) r : null;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int st, int newState) {
        if (g != gatt) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (!g.discoverServices()) {
                answers.offer(-1);
            }
            return;
        }
        int was = status;
        gatt = null;
        status = 0;
        g.close();
        answers.offer(-1);
        if (was != 0 && listener != null) {
            listener.connStatus(0);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int st) {
        BluetoothGattCharacteristic c = characteristic(g, CONTROL);
        BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CCCD);
        if (d == null || !g.setCharacteristicNotification(c, true)) {
            answers.offer(-1);
            return;
        }
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!g.writeDescriptor(d)) {
            answers.offer(-1);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int st) {
        answers.offer(st);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {
        answers.offer(st);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {
        answers.offer(st == BluetoothGatt.GATT_SUCCESS && c.getValue() != null ? c.getValue() : st);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        byte[] v = c.getValue();
        if (CONTROL.equals(c.getUuid()) && v != null && v.length > 0) {
            status = v[0];
            if (listener != null) {
                listener.connStatus(status);
            }
        }
    }
}
