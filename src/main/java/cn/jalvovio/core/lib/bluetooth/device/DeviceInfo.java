/*
 * Runs connection, scanning and GATT traffic for one kind of BLE device. Subclasses supply the
 * UUIDs and a parse routine, and this class does the work through a shared MMBluetooth. Each GATT
 * operation checks isConnected, then builds a connector for the given service, characteristic and
 * descriptor UUIDs. On completion, resolveData turns the raw bytes into a hex string, and
 * onParseCallback runs the subclass parse and forwards non-empty results to the listener with an
 * operation code from 0 to 6. Enabling notifications or indications is deferred by one second
 * through a main-looper Handler, and isClose mutes parse results until connectDevice runs again.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.bean.PersonBean;
import cn.jalvovio.core.lib.bluetooth.conn.BleCharactCallback;
import cn.jalvovio.core.lib.bluetooth.conn.BleDescriptorCallback;
import cn.jalvovio.core.lib.bluetooth.exception.BleException;
import cn.jalvovio.core.lib.bluetooth.exception.ConnectException;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;
import cn.jalvovio.core.lib.bluetooth.scan.PeriodMacScanCallback;
import cn.jalvovio.core.lib.bluetooth.scan.PeriodScanCallback;
import cn.jalvovio.core.lib.bluetooth.utils.BluetoothUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Requires API 18, the level at which the BluetoothGatt LE calls used here became available.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class DeviceInfo {
    /**
     * Set only in the services-discovered callback of the connection started from a known
     * BluetoothDevice; the already-connected and scan paths leave it unchanged.
     */
    public BluetoothGatt bluetoothGatt;
    /**
     * Resolved at construction from the runtime class, so log lines carry the subclass name rather
     * than DeviceInfo.
     */
    protected String TAG = getClass().getSimpleName();
    /**
     * Used by getBluetooth to obtain the MMBluetooth instance when none was passed in.
     */
    public Context mContext;
    /**
     * May start null; each operation reassigns it through getBluetooth, which falls back to
     * MMBluetooth.getInstance for mContext.
     */
    protected MMBluetooth mBluetooth;
    /**
     * Together with mBluetooth this decides isConnected; setBluetoothDevice keeps deviceMac in
     * step with it, and setDeviceMac clears it when the MAC changes.
     */
    protected BluetoothDevice mBluetoothDevice;
    /**
     * 当前连接的蓝牙名称
     */
    protected ArrayList<String> deviceNames = new ArrayList<String>();
    /**
     * 当前连接的蓝牙mac
     */
    private String deviceMac;

    /**
     * 个人信息
     */
    protected PersonBean personBean;

    /**
     * Two-byte Client Characteristic Configuration value that turns on indications, as defined by
     * the Bluetooth standard.
     */
    public static final byte[] ENABLE_INDICATION_VALUE = {0x02, 0x00};

    /**
     * Set by deleteConnectListener and cleared by connectDevice; gates onParseCallback.
     */
    protected boolean isClose = false;

    /**
     * Listener registered by setDeviceCallback and swapped for a no-op by deleteConnectListener;
     * the GATT methods below take their own listener parameter of the same name, which shadows
     * this field.
     */
    protected IDeviceCallback mIDeviceCallback;

    /**
     * Bundle keys that carry the UUIDs from the enable methods to mUIHandler, which reads them
     * back when the delayed message arrives.
     */
    public static final String KEY_SERVICE_ID = "key_service_id";
    public static final String KEY_CHAR_ID = "key_char_id";
    public static final String KEY_DES_ID = "key_des_id";

    /**
     * 标记为已关闭，并将回调替换为空实现；蓝牙名称和MAC仍然保留
     */
    public void deleteConnectListener() {

        // isClose gates only onParseCallback; connectStateCallback(false) on a listener passed
        // straight into a GATT method still fires while closed.
        isClose = true;
        // A no-op object rather than null, so anything later read through getDeviceCallback can be
        // called and simply does nothing.
        mIDeviceCallback = new IDeviceCallback() {
            @Override
            public void onParseCallback(int type, String parseData, boolean isSuccessOf) {

            }

            @Override
            public void bluetoothStateCallback(boolean isOn) {

            }

            @Override
            public void connectStateCallback(boolean isConnected) {

            }

            @Override
            public void deviceMsgCallBack(int msgType, String msg) {

            }
        };
    }


    /**
     * 解析数据
     */
    public abstract String parse(int type, String data);

    /**
     * Public and non-final, so subclasses or callers may replace it.
     */
    public String separator = "|";


    /**
     * 构造
     *
     * @param context
     */
    public DeviceInfo(Context context) {
        // Delegates with a null MMBluetooth; getBluetooth then fetches the shared instance on
        // first use.
        this(context, null);
    }

    /**
     * 构造
     *
     * @param context
     * @param bluetooth
     */
    public DeviceInfo(Context context, MMBluetooth bluetooth) {
        mContext = context;
        mBluetooth = bluetooth;
    }

    /**
     * 向特征写数据
     *
     * @param data
     */
    public abstract void writeDataToCharacteristic(final IDeviceCallback mIDeviceCallback, byte[] data);

    /**
     * Type code 0. When disconnected it reports connectStateCallback(false) instead of writing;
     * otherwise it writes data and on success passes the characteristic's value, as hex, through
     * onParseCallback.
     */
    public void writeDataToCharacteristic(final IDeviceCallback mIDeviceCallback, String serviceUUID, String charactUUID, byte[] data) {
        BleLog.d(TAG, "writeDataToCharacteristic  start");
        // Refreshes mBluetooth before isConnected, which returns false while mBluetooth is null.
        mBluetooth = getBluetooth();
        if (!isConnected()) {
            if (mIDeviceCallback != null) {
                mIDeviceCallback.connectStateCallback(false);
            }
        } else {
            // A fresh connector is built for every operation; the descriptor UUID is null because
            // only the characteristic is addressed.
            mBluetooth.newBleConnector()
                    .withUUIDString(serviceUUID, charactUUID, null)
                    .writeCharacteristic(data, new BleCharactCallback() {

                        @Override
                        public void onSuccess(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                            String strData = null;
                            if (bluetoothGattCharacteristic != null && bluetoothGattCharacteristic.getValue() != null) {
                                // A null characteristic or value leaves strData null, and
                                // onParseCallback still calls parse with it, so parse
                                // implementations must accept a null data argument.
                                strData = resolveData(bluetoothGattCharacteristic.getValue());
                            }
                            BleLog.d(TAG, "writeDataToCharacteristic Success, DATA: " + strData);
                            onParseCallback(mIDeviceCallback, 0,
                                    strData, true);
                        }

                        @Override
                        public void onFailure(BleException exception) {
                            BleLog.d(TAG, "writeDataToCharacteristic failure:" + exception.getDescription());
                            // The two-argument overload sends isSuccessOf false, so parse is
                            // skipped and parseData stays null; the listener's onParseCallback is
                            // therefore not called for a failed write.
                            onParseCallback(mIDeviceCallback, 0);
                        }
                    });
        }
    }

    /**
     * 向描述器写数据
     */
    public abstract void writeDataToDescriptor(final IDeviceCallback mIDeviceCallback, byte[] data);

    /**
     * Type code 2; same flow as the characteristic write but aimed at the descriptor under the
     * given characteristic.
     */
    public void writeDataToDescriptor(final IDeviceCallback mIDeviceCallback, String serviceUUID, String charactUUID, String descriptorUUID, byte[] data) {
        mBluetooth = getBluetooth();
        if (!isConnected()) {
            if (mIDeviceCallback != null) {
                mIDeviceCallback.connectStateCallback(false);
            }
        } else {
            mBluetooth.newBleConnector()
                    .withUUIDString(serviceUUID, charactUUID, descriptorUUID)
                    .writeDescriptor(data, new BleDescriptorCallback() {
                        @Override
                        public void onSuccess(BluetoothGattDescriptor bluetoothGattDescriptor) {
                            String strData = null;
                            if (bluetoothGattDescriptor != null && bluetoothGattDescriptor.getValue() != null) {
                                strData = resolveData(bluetoothGattDescriptor.getValue());
                            }
                            BleLog.d(TAG, "writeDataToDescriptor Success, DATA: " + strData);
                            onParseCallback(mIDeviceCallback, 2,
                                    strData, true);
                        }

                        @Override
                        public void onFailure(BleException exception) {
                            BleLog.d(TAG, "writeDataToDescriptor failure");
                            onParseCallback(mIDeviceCallback, 2);
                        }
                    });
        }
    }

    /**
     * 从特征上读数据
     */
    public abstract void readDataFromCharacteristic(final IDeviceCallback mIDeviceCallback);

    /**
     * Type code 1: reads the characteristic and forwards its value as hex after the same
     * connection check.
     */
    public void readDataFromCharacteristic(final IDeviceCallback mIDeviceCallback, String serviceUUID, String charactUUID) {
        mBluetooth = getBluetooth();
        if (!isConnected()) {
            if (mIDeviceCallback != null) {
                mIDeviceCallback.connectStateCallback(false);
            }
        } else {
            mBluetooth.newBleConnector()
                    .withUUIDString(serviceUUID, charactUUID, null)
                    .readCharacteristic(new BleCharactCallback() {
                                            @Override
                                            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                                                String strData = null;
                                                if (characteristic != null && characteristic.getValue() != null) {
                                                    strData = resolveData(characteristic.getValue());
                                                }
                                                BleLog.d(TAG, "readDataFromCharacteristic Success, DATA: " + strData);
                                                onParseCallback(mIDeviceCallback, 1, strData, true);
                                            }

                                            @Override
                                            public void onFailure(BleException exception) {
                                                BleLog.d(TAG, "readDataFromCharacteristic failure");
                                                onParseCallback(mIDeviceCallback, 1);
                                            }
                                        }
                    );
        }
    }

    /**
     * 从描述器上读数据
     */
    public abstract void readDataFromDescriptor(final IDeviceCallback mIDeviceCallback);

    /**
     * Type code 3: reads the descriptor and forwards its value as hex after the same connection
     * check.
     */
    public void readDataFromDescriptor(final IDeviceCallback mIDeviceCallback, String serviceUUID, String charactUUID, String descriptorUUID) {
        mBluetooth = getBluetooth();
        if (!isConnected()) {
            if (mIDeviceCallback != null) {
                mIDeviceCallback.connectStateCallback(false);
            }
        } else {
            mBluetooth.newBleConnector()
                    .withUUIDString(serviceUUID, charactUUID, descriptorUUID)
                    .readDescriptor(new BleDescriptorCallback() {
                                        @Override
                                        public void onSuccess(BluetoothGattDescriptor descriptor) {
                                            String strData = null;
                                            if (descriptor != null && descriptor.getValue() != null) {
                                                strData = resolveData(descriptor.getValue());
                                            }
                                            BleLog.d(TAG, "readDataFromDescriptor Success, DATA: " + strData);
                                            onParseCallback(mIDeviceCallback, 3, strData, true);
                                        }

                                        @Override
                                        public void onFailure(BleException exception) {
                                            BleLog.d(TAG, "readDataFromDescriptor failure : " + exception);
                                            onParseCallback(mIDeviceCallback, 3);
                                        }
                                    }
                    );
        }
    }

    /**
     * 开启描述器通知（延迟1秒后在主线程执行）
     */
    public abstract void enableNotificationOfDescriptor(final IDeviceCallback mIDeviceCallback);

    /**
     * Does not touch the GATT here; it queues a what = 5 message with the listener and all three
     * UUIDs, which mUIHandler turns into enableNotificationOfDescriptorFromHandler about 1000 ms
     * later on the main thread. The connection check therefore runs at delivery time, not at call
     * time.
     */
    public void enableNotificationOfDescriptor(final IDeviceCallback mIDeviceCallback, final String serviceUUID, final String charactUUID, final String descriptorUUID) {
        Message message = new Message();
        message.what = 5;
        message.obj = mIDeviceCallback;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_SERVICE_ID, serviceUUID);
        bundle.putString(KEY_CHAR_ID, charactUUID);
        bundle.putString(KEY_DES_ID, descriptorUUID);
        message.setData(bundle);
        // Each call queues its own message, so two calls within a second lead to two enable
        // attempts.
        mUIHandler.sendMessageDelayed(message, 1000);


    }

    /**
     * Type code 5, reached only through mUIHandler; the connection check and result handling
     * follow the same pattern as the reads.
     */
    private void enableNotificationOfDescriptorFromHandler(final IDeviceCallback mIDeviceCallback, String serviceUUID, String charactUUID, String descriptorUUID) {
        mBluetooth = getBluetooth();
        if (!isConnected()) {
            if (mIDeviceCallback != null) {
                mIDeviceCallback.connectStateCallback(false);
            }
        } else {
            mBluetooth.newBleConnector()
                    .withUUIDString(serviceUUID, charactUUID, descriptorUUID)
                    .enableDescriptorNotification(new BleDescriptorCallback() {
                                                      @Override
                                                      public void onSuccess(BluetoothGattDescriptor descriptor) {
                                                          String strData = null;
                                                          if (descriptor != null && descriptor.getValue() != null) {
                                                              strData = resolveData(descriptor.getValue());
                                                          }
                                                          BleLog.d(TAG, "enableNotificationOfDescriptor Success, DATA: " + strData);
                                                          onParseCallback(mIDeviceCallback, 5, strData, true);
                                                      }

                                                      @Override
                                                      public void onFailure(BleException exception) {
                                                          BleLog.d(TAG, "enableNotificationOfDescriptor failure : " + exception);
                                                          onParseCallback(mIDeviceCallback, 5);
                                                      }
                                                  }
                    );
        }
    }

    /**
     * 开启特征通知（延迟1秒后在主线程执行）
     */
    public abstract void enableNotificationOfCharacteristic(final IDeviceCallback mIDeviceCallback);

    public void enableNotificationOfCharacteristic(final IDeviceCallback mIDeviceCallback, String serviceUUID, String charactUUID) {
        Message message = new Message();
        // what = 4 routes to enableNotificationOfCharacteristicFromHandler. No descriptor key is
        // put, and that branch reads only the service and characteristic keys.
        message.what = 4;
        message.obj = mIDeviceCallback;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_SERVICE_ID, serviceUUID);
        bundle.putString(KEY_CHAR_ID, charactUUID);
        message.setData(bundle);
        mUIHandler.sendMessageDelayed(message, 1000);


    }

    /**
     * Type code 4, reached only through mUIHandler after the one-second delay.
     */
    private void enableNotificationOfCharacteristicFromHandler(final IDeviceCallback mIDeviceCallback, String serviceUUID, String charactUUID) {
        mBluetooth = getBluetooth();
        // isConnected is evaluated once for this log and again for the branch, and each evaluation
        // writes its own log line.
        BleLog.e(TAG, "isConnected " + isConnected());
        if (!isConnected()) {
            if (mIDeviceCallback != null) {
                mIDeviceCallback.connectStateCallback(false);
            }
        } else {

            // Null descriptor UUID: only the service and characteristic are named to the
            // connector.
            mBluetooth.newBleConnector().withUUIDString(serviceUUID, charactUUID, null)
                    .enableCharacteristicNotification(new BleCharactCallback() {

                                                          @Override
                                                          public void onSuccess(
                                                                  BluetoothGattCharacteristic characteristic) {
                                                              BleLog.e(TAG, "characteristic " + characteristic);

                                                              String strData = null;
                                                              if (characteristic != null && characteristic.getValue() != null) {
                                                                  strData = resolveData(characteristic.getValue());
                                                              }
                                                              BleLog.d(TAG, "enableNotificationOfCharacteristic Success, DATA: " + strData);
                                                              onParseCallback(mIDeviceCallback, 4, strData, true);
                                                          }

                                                          @Override
                                                          public void onFailure(BleException exception) {
                                                              BleLog.d(TAG, "enableNotificationOfCharacteristic failure");
                                                              onParseCallback(mIDeviceCallback, 4);
                                                          }
                                                      }
                    );
        }
    }

    /**
     * 开启特征指示（延迟1秒后在主线程执行）
     */
    public void enableIndicateOfCharacteristic(final IDeviceCallback mIDeviceCallback) {
    }

    /**
     * The one-argument overload above has an empty body, so a subclass that wants indications
     * calls this overload with its UUIDs.
     */
    public void enableIndicateOfCharacteristic(final IDeviceCallback mIDeviceCallback, String serviceUUID, String charactUUID) {
        Message message = new Message();
        // what = 6 routes to enableIndicateOfCharacteristicFromHandler after the same 1000 ms
        // delay.
        message.what = 6;
        message.obj = mIDeviceCallback;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_SERVICE_ID, serviceUUID);
        bundle.putString(KEY_CHAR_ID, charactUUID);
        message.setData(bundle);
        mUIHandler.sendMessageDelayed(message, 1000);

    }

    /**
     * Renders bytes as uppercase two-digit hex, each followed by a space; for example {0x0A,
     * (byte) 0xFF} gives "0A FF " with a trailing space. Null or empty input returns null rather
     * than an empty string.
     */
    protected String resolveData(byte[] data) {
        String strData = null;
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                // %02X applied to a Byte formats negative values in unsigned form, so (byte) -1
                // prints as FF, not FFFFFFFF.
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            strData = stringBuilder.toString();
        }
        return strData;
    }

    /**
     * Type code 6. charactUUID is passed both to withUUIDString and to
     * enableCharacteristicIndicate; the boolean returned here is not used by mUIHandler.
     */
    private boolean enableIndicateOfCharacteristicFromHandler(final IDeviceCallback mIDeviceCallback, String serviceUUID, String charactUUID) {
        return mBluetooth.newBleConnector().withUUIDString(serviceUUID, charactUUID, null).enableCharacteristicIndicate(new BleCharactCallback() {

            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                String strData = null;
                if (characteristic != null && characteristic.getValue() != null) {
                    strData = resolveData(characteristic.getValue());
                }
                BleLog.d(TAG, "enableIndicateOfCharacteristic Success, DATA: " + strData);
                onParseCallback(mIDeviceCallback, 6, strData, true);
            }

            @Override
            public void onFailure(BleException exception) {
                BleLog.d(TAG, "enableNotificationOfCharacteristic failure");
                onParseCallback(mIDeviceCallback, 6);
            }
        }, charactUUID);
    }

    /**
     * 服务发现后的处理
     */
    public abstract void onServicesDiscovered(final IDeviceCallback mIDeviceCallback);

    /**
     * 根据地址连接device
     *
     * @throws Exception
     */
    public void connectDevice(final MMBleGattCallback callback) throws Exception {
        // Delegates with no scan listener, so if the name-filtered scan branch is taken its
        // results are not reported to anyone.
        connectDevice(callback, null);
    }

    /**
     * Clears isClose so results flow again after deleteConnectListener. The order of attempts is:
     * already connected, then a known BluetoothDevice, then a known MAC (scan, then connect),
     * otherwise a name-filtered scan. callback is used without a null check on the
     * already-connected path, so it must be non-null there.
     */
    public void connectDevice(final MMBleGattCallback callback, final IScanCallback iScanCallback) {
        isClose = false;
        mBluetooth = getBluetooth();
        BleLog.e(TAG, "connectDevice 1 ");
        if (isConnected()) {
            // 如果已经连接则直接发现服务
            callback.onConnectSuccess(null, 2);
            // Both calls pass a null gatt with status values 2 and 3, so a callback on this path
            // must not rely on the gatt argument.
            callback.onServicesDiscovered(null, 3);
            BleLog.e(TAG, "蓝牙已连接 ，回调发现服务");
        } else {
            BleLog.e(TAG, "蓝牙未连接 ");
            if (mBluetoothDevice != null) {
                BleLog.e(TAG, "蓝牙未连接 mBluetoothDevice 不为空");
                // 如果没有连接，则直接选连接
                mBluetooth.connect(mBluetoothDevice, false, new MMBleGattCallback() {
                    @Override
                    public void onConnectSuccess(
                            BluetoothGatt bluetoothGatt, int status) {
                        // Discovery is started only if MMBluetooth reports it has not happened
                        // yet, and before the connection result is reported.
                        if (!mBluetooth.isServiceDiscovered()) {
                            // 发现服务
                            bluetoothGatt.discoverServices();
                        }

                        // The connection is confirmed by asking MMBluetooth again; if it says
                        // disconnected, the gatt is closed and this wrapper's own onConnectFailure
                        // runs, which closes it again and reports a ConnectException to callback.
                        if (mBluetooth.isConnected()) {
                            //连接成功
                            if (mBluetoothDevice != null) {
                                BleLog.d(TAG, mBluetoothDevice.getName() + " ：连接成功...");
                            }

                            if (callback != null) {
                                callback.onConnectSuccess(bluetoothGatt, status);
                            }
                        } else {
                            if (mBluetoothDevice != null) {
                                BleLog.d(TAG, mBluetoothDevice.getName() + " ：连接失败...");
                            }

                            closeBluetoothGatt();
                            onConnectFailure(null);
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {

                        // Stores the gatt from the callback even when services are then reported
                        // missing.
                        DeviceInfo.this.bluetoothGatt = bluetoothGatt;
                        BluetoothUtil.printServices(bluetoothGatt);

                        // When MMBluetooth says discovery did not complete, callback still
                        // receives onServicesDiscovered but with a null gatt, so receivers tell
                        // the two cases apart by that argument.
                        if (mBluetooth.isServiceDiscovered()) {
                            if (mBluetoothDevice != null) {
                                BleLog.d(TAG, mBluetoothDevice.getName() + " ：服务发现...");
                            }

                            if (callback != null) {
                                callback.onServicesDiscovered(bluetoothGatt, status);
                            }
                        } else {
                            if (mBluetoothDevice != null) {
                                BleLog.d(TAG, mBluetoothDevice.getName() + " ：服务丢失...");
                            }
                            if (callback != null) {
                                callback.onServicesDiscovered(null, status);
                            }
                        }
                    }


                    @Override
                    public void onConnectFailure(BleException exception) {
                        BleLog.d(TAG, " ：设备连接失败...");
                        closeBluetoothGatt();
                        // A null exception, as sent from onConnectSuccess above, is replaced with
                        // a ConnectException so callback always receives a non-null one from this
                        // branch.
                        if (exception == null) {
                            exception = new ConnectException(null, 0);
                        }

                        if (callback != null) {
                            callback.onConnectFailure(exception);
                        }
                    }
                });
            } else if (!TextUtils.isEmpty(deviceMac)) {
                // 没有配对则先搜索设备
                mBluetooth.startLeScan(new PeriodMacScanCallback(deviceMac,
                        10000) {

                    // 10秒后停止查找搜索.
                    @Override
                    public void onDeviceFound(
                            BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
                        // 找到设备之后停止扫描
                        BleLog.d(TAG, "发现设备[" + deviceMac + "]开始连接。。。");
                        // Stops scanning before connecting; setBluetoothDevice then records the
                        // device and its address, so the recursive connectDevice takes the
                        // known-device branch.
                        mBluetooth.stopScan(null);
                        setBluetoothDevice(bluetoothDevice);
                        try {
                            // Any exception from the nested attempt is swallowed, so a problem
                            // there shows up only through whatever callback the nested path
                            // reports.
                            connectDevice(callback, iScanCallback);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onScanTimeout() {
                        BleLog.d(TAG, deviceMac + " ：扫描时间结束，停止扫描...");
                        // On timeout, success is reported with a null gatt if the device is
                        // connected by then; otherwise onConnectFailure gets null, unlike the
                        // device branch, which supplies a ConnectException.
                        if (callback != null) {
                            if (isConnected()) {
                                callback.onConnectSuccess(null, 2);
                            } else {
                                callback.onConnectFailure(null);
                            }
                        }
                    }
                });

            } else if (deviceNames != null && deviceNames.size() <= 0) {
                // 既没有配对，也没有 蓝牙名称不存在反回错误
                BleLog.e("deviceName" + deviceNames.toString());
                BleLog.e("deviceMac" + deviceMac);
                // Reached when deviceNames is non-null and empty: with no device, no MAC and no
                // name filter there is nothing to scan for, so failure is reported with a null
                // exception.
                callback.onConnectFailure(null);
            } else {
                // Scans for 10000 ms and hands matching devices to iScanCallback; this branch does
                // not connect, leaving the choice of device to whoever receives the results.
                scanBluetooth(iScanCallback, 10000);
            }

        }

    }

    /**
     * 扫描并筛选符合条件的蓝牙
     */
    protected final HashMap<String, HashMap<String, Object>> mScanDeviceLists = new HashMap<String, HashMap<String, Object>>();

    /**
     * Does nothing when already connected, including not calling mIScanCallback. Results are keyed
     * as name:mac, each entry holding the device, name and mac values.
     */
    public void scanBluetooth(final IScanCallback mIScanCallback, long timeout) {
        mBluetooth = getBluetooth();
        BleLog.e(TAG, "scanBluetooth");
        if (!isConnected()) {
            if (mBluetooth != null) {
                // Cleared before each new scan so earlier results do not mix in; the listener
                // receives this map object itself, so a later scan empties what it was given.
                mScanDeviceLists.clear();
                mBluetooth.startLeScan(new PeriodScanCallback(timeout) {

                    @Override
                    public void onLeScan(BluetoothDevice bluetoothDevice, int i,
                                         byte[] bytes) {
                        String bleName = bluetoothDevice.getName();//得到蓝牙名称
                        String bleMac = bluetoothDevice.getAddress();//得到蓝牙mac信息
                        BleLog.d(TAG, "device: " + bleName + "  mac: " + bleMac);
                        if (checkName(bleName)) {//将得到的蓝牙名称与我们定义的蓝牙名称作比较，符合筛选的条件，将其存放在蓝牙集合中
                            HashMap<String, Object> mDeviceLists = new HashMap<String, Object>();
                            mDeviceLists.put("device", bluetoothDevice);
                            mDeviceLists.put("name", bleName);
                            mDeviceLists.put("mac", bleMac);
                            // Repeated advertisements from one device overwrite a single entry,
                            // while two devices with the same name but different MACs each get
                            // their own.
                            mScanDeviceLists.put(bleName + ":" + bleMac, mDeviceLists);
                        }
                    }

                    // Fires once the timeout passed to scanBluetooth elapses; connectDevice passes
                    // 10000 ms.
                    @Override
                    public void onScanTimeout() {
                        BleLog.d(TAG, deviceMac + " ：扫描时间结束，停止扫描... " + mIScanCallback);
                        if (mIScanCallback != null) {
                            mIScanCallback.onScanResult(mScanDeviceLists);
                        }
                    }
                });
            } else {
                BleLog.e("deviceName" + deviceNames.toString());
                BleLog.e("deviceMac" + deviceMac);
                if (mIScanCallback != null) {
                    // Without an MMBluetooth the map is reported as is, without clearing, so it
                    // may still hold an earlier scan's results.
                    mIScanCallback.onScanResult(mScanDeviceLists);
                }
            }
        }

    }

    /**
     * 效验在集合中是否存在当前蓝牙
     *
     * @param deviceName 广播数据中的蓝牙名称
     * @return
     */
    public boolean checkName(String deviceName) {
        // Matching is by substring: with deviceNames ["SCALE"], an advertised name "MY-SCALE-01"
        // passes. A null or empty advertised name, or an empty deviceNames list, returns false.
        boolean isCanConnect = false;
        if (!TextUtils.isEmpty(deviceName)) {
            for (int i = 0; i < deviceNames.size(); i++) {
                if (deviceName.contains(deviceNames.get(i))) {//判断广播数据的蓝牙名称是否在我们定义的蓝牙名称集合中
                    isCanConnect = true;
                    BleLog.e(TAG, "checkName " + deviceName + " " + deviceNames.get(i));
                    break;
                }
            }
        }
        return isCanConnect;
    }


    /**
     * 只关闭Gatt
     */
    public void closeBluetoothGatt() {
        // mBluetooth may still be null if no operation has called getBluetooth yet; then nothing
        // is closed.
        if (mBluetooth != null) {
            mBluetooth.closeBluetoothGatt();
        }
    }

    /**
     * 取消扫描蓝牙
     */
    public void stopScanBluetooth() {
        mBluetooth = getBluetooth();
        BleLog.e(TAG, "stopScanBluetooth ");
        if (mBluetooth != null) {
            // The same stopScan(null) call used when the MAC scan finds its device.
            mBluetooth.stopScan(null);
        }
    }

    /**
     * 在使用设备的类中注册callback,如果其中的返回信息
     *
     * @param mDeviceCallback
     */
    public void setDeviceCallback(IDeviceCallback mDeviceCallback) {
        this.mIDeviceCallback = mDeviceCallback;
    }

    public IDeviceCallback getDeviceCallback() {
        return this.mIDeviceCallback;
    }

    /**
     * 判断设备是否连接
     *
     * @return
     */
    public boolean isConnected() {
        boolean isConnected = false;
        // Both the module and a concrete device are required; knowing only deviceMac or names
        // counts as disconnected until a device is found and set.
        if (mBluetooth != null && mBluetoothDevice != null) {
            BleLog.e(TAG, "mBluetooth  " + mBluetooth + " mBluetoothDevice " + mBluetoothDevice + "  mBluetooth.isConnected(mBluetoothDevice) " + mBluetooth.isConnected(mBluetoothDevice));
            isConnected = mBluetooth.isConnected(mBluetoothDevice);
        }
        return isConnected;
    }

    /**
     * 得到蓝牙模块
     *
     * @return
     */
    protected MMBluetooth getBluetooth() {
        if (mBluetooth == null) {
            // Lazily takes MMBluetooth.getInstance for mContext; once set, a value given to the
            // constructor is kept.
            mBluetooth = MMBluetooth.getInstance(mContext);
        }
        return mBluetooth;
    }

    /**
     * 设定用户个人信息
     */
    public void setUserData(PersonBean personBean) {
        this.personBean = personBean;
    }

    /**
     * 得到蓝牙名称
     */
    public ArrayList<String> getDeviceName() {
        // Returns the live list, so changes made by the caller affect checkName filtering.
        return deviceNames;
    }

    /**
     * 设置蓝牙名称
     */
    public void setDeviceName(String deviceName) {
        BleLog.e(TAG, "setDeviceName " + deviceName);
        // Duplicates are ignored, and this class adds entries but never removes them, so repeated
        // setDevice calls widen the name filter.
        if (!deviceNames.contains(deviceName)) {
            deviceNames.add(deviceName);
        }

    }

    /**
     * 得到蓝牙MAC信息
     */
    public String getDeviceMac() {
        // Prefers the found device's address over the stored MAC.
        return (mBluetoothDevice == null) ? deviceMac : mBluetoothDevice.getAddress();
    }

    /**
     * 设置蓝牙MAC，以及设置新的蓝牙MAC，清空之前的连接
     */
    public void setDeviceMac(String deviceMac) {
        // Switching from one non-empty MAC to a different one closes the gatt and forgets the
        // device, so the next connectDevice scans for the new address. Setting the first MAC, or
        // the same one again, keeps the existing connection; setting null after a MAC counts as a
        // change.
        if (!TextUtils.isEmpty(this.deviceMac) && !this.deviceMac.equals(deviceMac)) {
            closeBluetoothGatt();
            mBluetoothDevice = null;
        }
        this.deviceMac = deviceMac;
    }

    /**
     * 设置蓝牙名称、地址
     *
     * @param mac
     * @param deviceName
     */
    public void setDevice(String deviceName, String mac) {
        // Name first, then MAC; the name is appended to the filter list, not substituted for
        // earlier ones.
        setDeviceName(deviceName);
        setDeviceMac(mac);
    }

    /**
     * 得到蓝牙BluetoothDevice
     */
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * 设置蓝牙bluetoothDevice,并设置蓝牙MAC
     */
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        // Keeps deviceMac consistent with the device; passing null clears both, so connectDevice
        // falls through to its name-based branches.
        mBluetoothDevice = bluetoothDevice;
        if (mBluetoothDevice != null) {
            deviceMac = mBluetoothDevice.getAddress();
        } else {
            deviceMac = null;
        }
    }

    /**
     * Main-looper handler that runs the deferred enable operations; message codes 4, 5 and 6 match
     * the type codes later passed to onParseCallback.
     */
    protected final Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            IDeviceCallback mIDeviceCallback = null;
            // Anything other than an IDeviceCallback in obj, including null, leaves the listener
            // null; results are then still parsed but not delivered.
            if (msg.obj instanceof IDeviceCallback) {
                mIDeviceCallback = (IDeviceCallback) msg.obj;
            }

            Bundle b = msg.getData();
            if (b != null) {
                BleLog.e(TAG, "msg.what " + msg.what);
                // Other what values are ignored.
                if (msg.what == 4) {
                    String serviceUUID = b.getString(KEY_SERVICE_ID);
                    String charactUUID = b.getString(KEY_CHAR_ID);

                    enableNotificationOfCharacteristicFromHandler(mIDeviceCallback, serviceUUID, charactUUID);

                } else if (msg.what == 5) {
                    String serviceUUID = b.getString(KEY_SERVICE_ID);
                    String charactUUID = b.getString(KEY_CHAR_ID);
                    String descriptorUUID = b.getString(KEY_DES_ID);

                    enableNotificationOfDescriptorFromHandler(mIDeviceCallback, serviceUUID, charactUUID, descriptorUUID);
                } else if (msg.what == 6) {

                    String serviceUUID = b.getString(KEY_SERVICE_ID);
                    String charactUUID = b.getString(KEY_CHAR_ID);

                    enableIndicateOfCharacteristicFromHandler(mIDeviceCallback, serviceUUID, charactUUID);
                }
            }
        }
    };


    /**
     * 解析数据
     */
    public void onParseCallback(final IDeviceCallback mIDeviceCallback, int type) {
        // Failure path: type is kept for logging, but isSuccessOf false means no data is parsed.
        onParseCallback(mIDeviceCallback, type, null, false);
    }

    /**
     * Type codes used in this class: 0 write characteristic, 1 read characteristic, 2 write
     * descriptor, 3 read descriptor, 4 characteristic notification, 5 descriptor notification, 6
     * characteristic indication. Nothing is parsed or delivered while isClose is set.
     */
    public void onParseCallback(final IDeviceCallback mIDeviceCallback, int type, String data, boolean isSuccessOf) {
        BleLog.d(TAG, "onParseCallback: "+type +" isClose==="+isClose + "  isValid==="+isSuccessOf);

        if(!isClose)
        {
            String parseData = null;
            if(isSuccessOf)
            {
                BleLog.d(TAG, "解析前的数据: " + data + " " + isSuccessOf);

                // parse may return null or an empty string to suppress delivery for this result.
                parseData = parse(type, data);

                BleLog.d(TAG, "解析后的数据: " + parseData);

            }

            // Delivery needs both a listener and a non-empty parse result, so isSuccessOf is true
            // whenever the listener is called.
            if(mIDeviceCallback != null && !TextUtils.isEmpty(parseData))
            {
                mIDeviceCallback.onParseCallback(type, parseData, isSuccessOf);
            }
        }

    }

}
