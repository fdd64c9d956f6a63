/*
 * Runs one Bluetooth classic serial (RFCOMM) link at a time on a worker thread. The thread
 * connects, then reads into a 1024-byte buffer and hands each chunk to the CallBack. State changes
 * are synchronised on the service. start, stop and connect cancel the current thread, and a thread
 * changes state or reports a disconnect only while it is still mThread, so a cancelled thread ends
 * silently. Connect and disconnect are reported to the BleStateCallBack passed to connect.
 */
package cn.jalvovio.core.lib.bluetooth.device.kangtaiBP;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * 经典蓝牙串口(SPP)会话：连接设备，在读线程中把收到的字节交给 CallBack。
 * 状态：0 无，1 就绪(等待 connect)，2 连接中，3 已连接。设备不会主动连手机，所以不开服务端 socket。
 */
public class BluetoothChatService {

    private static final String TAG = "BluetoothChatService";

    /**
     * The well-known Serial Port Profile UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * 连接状态回调，在读线程中调用
     */
    public interface BleStateCallBack {
        void onBleConnected();

        void onBleDisConnected();
    }

    /**
     * Its onReceive(buffer, len) is called on the worker thread for every chunk read.
     */
    private final CallBack mCallBack;
    private int mState = STATE_NONE;
    /**
     * The worker of the current attempt, or null when idle. setState compares it by identity to
     * tell the current thread from replaced ones.
     */
    private ConnectedThread mThread;

    public BluetoothChatService(Context context, CallBack callBack) {
        mCallBack = callBack;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * 断开当前连接，准备接受 connect
     */
    public synchronized void start() {
        reset(STATE_LISTEN);
    }

    /**
     * 断开当前连接；主动断开不回调 onBleDisConnected
     */
    public synchronized void stop() {
        reset(STATE_NONE);
    }

    public synchronized void connect(BluetoothDevice device, BleStateCallBack stateCallBack) {
        reset(STATE_CONNECTING);
        // 上次连接断开时残留的半帧不能拼进这次的数据
        MtBuf.m_buf.clear();
        mThread = new ConnectedThread(device, stateCallBack);
        mThread.start();
    }

    /**
     * Runs with the service lock held. cancel closes the old socket, so a blocked connect or read
     * in the old thread throws, and that thread then finds it has been replaced.
     */
    private void reset(int state) {
        if (mThread != null) {
            mThread.cancel();
            mThread = null;
        }
        mState = state;
    }

    /**
     * 只有仍是当前线程时才改状态，返回 false 表示已被 stop/start/connect 取代
     */
    private synchronized boolean setState(ConnectedThread thread, int state) {
        if (mThread != thread) {
            return false;
        }
        mState = state;
        // Any state but CONNECTED ends this thread's ownership, so later setState calls from it
        // are refused.
        if (state != STATE_CONNECTED) {
            mThread = null;
        }
        return true;
    }

    private class ConnectedThread extends Thread {
        private final BluetoothDevice mDevice;
        private final BleStateCallBack mStateCallBack;
        private volatile BluetoothSocket mSocket;

        ConnectedThread(BluetoothDevice device, BleStateCallBack stateCallBack) {
            mDevice = device;
            mStateCallBack = stateCallBack;
        }

        @Override
        public void run() {
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
                // Checked after connect returns. If stop, start or connect ran in the meantime,
                // the new link is closed without reporting connected.
                if (setState(this, STATE_CONNECTED)) {
                    mStateCallBack.onBleConnected();
                    InputStream in = mSocket.getInputStream();
                    // The same buffer is reused for every read, so the receiver must copy the
                    // first len bytes before returning.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        mCallBack.onReceive(buffer, len);
                    }
                }
            } catch (IOException e) {
                BleLog.e(TAG, "连接失败或断开 " + e.getMessage());
            }
            // Reached after a read error, end of stream or a refused setState, and the socket is
            // closed in every case. onBleDisConnected fires, and mState falls back to
            // STATE_LISTEN, only if this thread was still current.
            cancel();
            if (setState(this, STATE_LISTEN)) {
                mStateCallBack.onBleDisConnected();
            }
        }

        void cancel() {
            // 关闭 socket 结束阻塞的 connect/read；interrupt 用于不随 socket 关闭的流
            interrupt();
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                BleLog.e(TAG, "close " + e.getMessage());
            }
        }
    }
}
