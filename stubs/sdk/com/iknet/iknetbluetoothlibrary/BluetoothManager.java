/*
 * Stand-in for the pulse-wave blood-pressure SDK's BluetoothManager (com.iknet.iknetbluetoothlibrary;
 * not android.bluetooth.BluetoothManager), with only the members MaiBoBoSdkInfo calls.
 *
 * startBTAffair runs a classic discovery; the first device found whose name contains "BP" ends it
 * (onFoundFinish) and is connected over RFCOMM, SPP UUID 00001101-0000-1000-8000-00805F9B34FB.
 *   Host -> meter: AA 01 start measuring (sent on connect), AA 02 stop measuring.
 *   Meter -> host, each frame starting AA:
 *     AA 01 p(2)             cuff pressure while measuring, mmHg    -> onRunning
 *     AA 02 sys(2) dia(2) pulse(2)   result, mmHg and bpm         -> onMeasureResult
 *     AA 03 b                battery %                            -> onPower
 *     AA 0E                  measurement failed                   -> onMeasureError
 *   Numbers are unsigned big-endian. Bytes before an AA are skipped.
 * Listener calls after the connect run on the SDK's reading thread.
 */
package com.iknet.iknetbluetoothlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BluetoothManager {
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int HEAD = 0xAA;

    public interface OnBTMeasureListener {
        void onMeasureResult(MeasurementResult result);

        void onPower(String power);

        void onDisconnected(BluetoothDevice device);

        void onMeasureError();

        void onConnected(boolean isSuccess, BluetoothDevice device);

        void onRunning(String info);

        void onFoundFinish(List<BluetoothDevice> devices);
    }

    private static BluetoothManager instance;
    private final Context context;
    private BluetoothAdapter adapter;
    private OnBTMeasureListener listener;
    private boolean searching;
    private volatile BluetoothSocket socket;

    private BluetoothManager(Context context) {
        this.context = context;
    }

    public static synchronized BluetoothManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothManager(context.getApplicationContext());
        }
        return instance;
    }

    public void initSDK() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public synchronized void startBTAffair(OnBTMeasureListener listener) {
        this.listener = listener;
        if (!searching) {
            context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            searching = true;
        }
        adapter.startDiscovery();
    }

    public synchronized void stopBTAffair() {
        if (searching) {
            context.unregisterReceiver(receiver);
            searching = false;
            adapter.cancelDiscovery();
        }
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void stopMeasure() {
        send(2);
    }

    public boolean isConnectBT() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }

    private void send(int cmd) {
        BluetoothSocket s = socket;
        try {
            if (s != null) {
                s.getOutputStream().write(new byte[]{(byte) HEAD, (byte) cmd});
            }
        } catch (IOException ignored) {
            // the reading thread reports the lost link
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String name = device == null ? null : device.getName();
            synchronized (BluetoothManager.this) {
                if (name == null || !name.contains("BP") || !searching) {
                    return;
                }
                context.unregisterReceiver(receiver);
                searching = false;
                adapter.cancelDiscovery();
            }
            listener.onFoundFinish(Collections.singletonList(device));
            new Thread() {
                @Override
                public void run() {
                    talk(device);
                }
            }.start();
        }
    };

    private void talk(BluetoothDevice device) {
        BluetoothSocket s = null;
        try {
            s = device.createRfcommSocketToServiceRecord(SPP);
            s.connect();
        } catch (IOException e) {
            listener.onConnected(false, device);
            return;
        }
        socket = s;
        listener.onConnected(true, device);
        send(1);
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                if (in.readUnsignedByte() != HEAD) {
                    continue;
                }
                int type = in.readUnsignedByte();
                if (type == 1) {
                    listener.onRunning(String.valueOf(in.readUnsignedShort()));
                } else if (type == 2) {
                    listener.onMeasureResult(new MeasurementResult(in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort()));
                } else if (type == 3) {
                    listener.onPower(String.valueOf(in.readUnsignedByte()));
                } else if (type == 0x0E) {
                    listener.onMeasureError();
                }
            }
        } catch (IOException e) {
            if (socket == s) {
                // lost, not closed by stopBTAffair
                socket = null;
                listener.onDisconnected(device);
            }
        }
    }
}
