/*
 * Stand-in for the cysavia band SDK's BandService (com.cysavia.band), with only the members
 * YwkSPO2HSdkInfo calls. It works through the Android Bluetooth LE API.
 *
 * Advertisement (legacy LE scan): manufacturer-specific data (AD type 0xFF):
 *   [0-1] company id (any), [2] band type, [3..] serial number (ASCII). Other advertisements are ignored.
 * GATT service 0000fd00-0000-1000-8000-00805f9b34fb: characteristic fd01 (write, host -> band),
 * fd02 (notify, band -> host, CCCD 2902). The 128-bit UUIDs share the service's base.
 *   Host -> band:  01              ask the band to prepare binding
 *                  02 pin...       binding pin (ASCII)
 *                  03 type arg     begin measuring (type and arg as given, one byte each)
 *                  04              ask for today's sport totals
 *   Band -> host:  02 state        binding result (0 = bound)
 *                  03 (id hi lo)*  readings: body parameter id, value = unsigned 16 bits / 10
 *                                  (id 2 = SpO2 %, 4 = heart rate bpm)
 *                  04 steps(4) distance_m(4) calorie_kcal(4)
 * Numbers are big-endian. Listeners run on the Bluetooth callback thread.
 * The vendor key is a licence check and stays in force: it cannot be verified here (there is no vendor
 * licence service), so no key passes and validateResult always reports 1. The band functions sit
 * behind that check and refuse while the key is not valid: they deliver nothing; connectICTBand
 * reports connectedState(1), sendWithPwdToBand a refused state (1), getSportsData a null record, and
 * startScanWithICTBandType, requestAuthenticationPwd and beginMeasuring throw.
 */
package com.cysavia.band.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.cysavia.band.model.BodyInfoBean;
import com.cysavia.band.model.ICTDeviceScanBean;
import com.cysavia.band.model.SportBean;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BandService {
    private static final String TAG = "BandService";
    private static final UUID SERVICE = UUID.fromString("0000fd00-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fd01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fd02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BandService instance;
    private boolean debug;
    /** the last validateResult of the vendor key; 0 = valid (see top) */
    private int validateCode = 1;
    private Context context;
    private BluetoothAdapter.LeScanCallback scanCallback;
    private BluetoothGatt gatt;
    // Android runs one GATT write at a time; the head of the queue is the write in flight.
    private final LinkedList<byte[]> writes = new LinkedList<>();
    private IBandService.ConnectedICTBandStateListener connectListener;
    private IBandService.PasswordAuthenticationListener pwdListener;
    private IBandService.ICTBandMeasureListener measureListener;
    private IBandService.ICTBandSportListener sportListener;

    public static synchronized BandService getInstance() {
        if (instance == null) {
            instance = new BandService();
        }
        return instance;
    }

    public void setDEBUG(boolean debug) {
        this.debug = debug;
    }

    public void initWithVendorKey(Context context, String vendorKey, IBandService.ICTBandListener listener) {
        this.context = context;
        validateCode = 1;
        listener.validateResult(validateCode);
    }

    private boolean keyValid() {
        return validateCode == 0;
    }

    private void checkKey() {
        if (!keyValid()) {
            throw new IllegalStateException("vendor key not validated (" + validateCode + ")");
        }
    }

    public void startScanWithICTBandType(final int[] types, final IBandService.DiscoveryICTBandListener listener) {
        checkKey();
        stopScanning();
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                byte[] m = manufacturerData(scanRecord);
                if (m == null || m.length < 3) {
                    return;
                }
                for (int type : types) {
                    if (type == m[2]) {
                        listener.discoveryICTBand(new ICTDeviceScanBean(device.getName(), device.getAddress(),
                                new String(m, 3, m.length - 3, StandardCharsets.US_ASCII)));
                        return;
                    }
                }
            }
        };
        BluetoothAdapter.getDefaultAdapter().startLeScan(scanCallback);
    }

    public void stopScanning() {
        if (scanCallback != null) {
            BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
            scanCallback = null;
        }
    }

    public void connectICTBand(ICTDeviceScanBean bean, IBandService.ConnectedICTBandStateListener listener) {
        connectListener = listener;
        if (!keyValid()) {
            listener.connectedState(1);
            return;
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bean.getMacAddress());
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public void disconnectICTBand() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    public void requestAuthenticationPwd() throws IOException {
        checkKey();
        write(new byte[]{1});
    }

    public void sendWithPwdToBand(String pin, IBandService.PasswordAuthenticationListener listener) throws IOException {
        pwdListener = listener;
        if (!keyValid()) {
            listener.passwordAuthenticationState(1);
            return;
        }
        byte[] p = pin.getBytes(StandardCharsets.US_ASCII);
        byte[] cmd = new byte[p.length + 1];
        cmd[0] = 2;
        System.arraycopy(p, 0, cmd, 1, p.length);
        write(cmd);
    }

    public void beginMeasuring(short type, int arg, IBandService.ICTBandMeasureListener listener) throws IOException {
        checkKey();
        measureListener = listener;
        write(new byte[]{3, (byte) type, (byte) arg});
    }

    public void getSportsData(IBandService.ICTBandSportListener listener) throws IOException {
        sportListener = listener;
        if (!keyValid()) {
            listener.receiveSportData(null);
            return;
        }
        write(new byte[]{4});
    }

    private synchronized void write(byte[] cmd) throws IOException {
        if (gatt == null) {
            throw new IOException("band not connected");
        }
        writes.add(cmd);
        if (writes.size() == 1) {
            writeHead();
        }
    }

    private synchronized void writeHead() {
        BluetoothGatt g = gatt;
        BluetoothGattService s = g == null ? null : g.getService(SERVICE);
        BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(WRITE);
        if (c == null) {
            writes.clear();
            return;
        }
        c.setValue(writes.peek());
        if (!g.writeCharacteristic(c)) {
            Log.e(TAG, "write refused " + Arrays.toString(writes.peek()));
            writes.clear();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (debug) {
                Log.d(TAG, "connection state " + status + " " + newState);
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (g == gatt) {
                // lost, not closed by disconnectICTBand
                gatt = null;
                g.close();
                connectListener.connectedState(1);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService s = g.getService(SERVICE);
            BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(NOTIFY);
            BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CCCD);
            if (d == null || !g.setCharacteristicNotification(c, true)) {
                connectListener.connectedState(1);
                return;
            }
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(d);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            connectListener.connectedState(status == BluetoothGatt.GATT_SUCCESS ? 0 : 1);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            synchronized (BandService.this) {
                writes.poll();
                if (!writes.isEmpty()) {
                    writeHead();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] v = c.getValue();
            if (v == null || v.length < 2) {
                return;
            }
            if (v[0] == 2 && pwdListener != null) {
                pwdListener.passwordAuthenticationState(v[1]);
            } else if (v[0] == 3 && measureListener != null) {
                List<BodyInfoBean> list = new ArrayList<>();
                for (int i = 1; i + 2 < v.length; i += 3) {
                    list.add(new BodyInfoBean(v[i], ((v[i + 1] & 0xFF) << 8 | (v[i + 2] & 0xFF)) / 10.0));
                }
                measureListener.measureDatas(list);
            } else if (v[0] == 4 && v.length >= 13 && sportListener != null) {
                ByteBuffer b = ByteBuffer.wrap(v, 1, 12);
                sportListener.receiveSportData(new SportBean(b.getInt(), b.getInt(), b.getInt()));
            }
        }
    };

    /** The data of the first manufacturer-specific AD structure (type 0xFF) in a scan record. */
    private static byte[] manufacturerData(byte[] record) {
        for (int i = 0; record != null && i + 1 < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
            int len = record[i] & 0xFF;
            if (record[i + 1] == (byte) 0xFF && i + len < record.length) {
                return Arrays.copyOfRange(record, i + 2, i + 1 + len);
            }
        }
        return null;
    }
}
