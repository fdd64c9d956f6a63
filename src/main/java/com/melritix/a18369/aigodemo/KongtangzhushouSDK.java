/*
 * Runs a Bluetooth LE session with a measuring device. It scans by name, connects, finds the fee7
 * service and then trades framed protobuf messages over one write and one indicate characteristic.
 * Each indication is joined into a frame by getValue, then decoded and answered by handleData. The
 * text commands inside those frames move the session through init, an environment check, finger
 * insertion and the result through the Event methods, which report to the caller's
 * IDeviceCallback. The fields step, isInit and the frame buffers are shared across all these
 * callbacks, and every write and indicate registration is posted to a main-looper Handler.
 */
package com.melritix.a18369.aigodemo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jalvovio.core.lib.bluetooth.IDeviceCallback;
import cn.jalvovio.core.lib.bluetooth.IScanCallback;
import cn.jalvovio.core.lib.bluetooth.MMBleGattCallback;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import com.clj.fastble.bluetooth.BleGattCallback;
import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.ContainNameScanCallback;
import com.clj.fastble.utils.HexUtil;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.melritix.a18369.aigodemo.bleutil.BleManager;
import com.melritix.a18369.aigodemo.message.ManageMessage;
import com.melritix.a18369.aigodemo.message.Message;
import com.melritix.a18369.aigodemo.proto.ProtoBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton obtained through getKongtangzhushouSDK. The IDeviceCallback must be set
 * before a connection reaches service discovery, because the Event methods and handleData call it
 * without a null check.
 */
public class KongtangzhushouSDK {
    /**
     * Created lazily on first request, with no synchronization around the creation.
     */
    private static KongtangzhushouSDK kongtangzhushouSDK;

    /**
     * Keeps the first Context it is given, takes the BleManager singleton and initialises it with
     * that same Context.
     */
    private KongtangzhushouSDK(Context context) {
        this.context = context;
        bleManager = BleManager.getBleManager();
        bleManager.init(context);
    }

    /**
     * Holds the last command string that EventWenDu sent; it is static, so it is shared by every
     * caller of the class.
     */
    public static String startString = "";
    private Message message;
    private BleManager bleManager;
    private static final String TAG = "ble_sample";
    private static final String TAG1 = "ble_sample1";
    /**
     * Ten-second limit used for both the name-filtered scan and the connect attempt.
     */
    private static final long TIME_OUT = 10000;

    /**
     * Scan filter passed to ContainNameScanCallback, so a device is reported when its advertised
     * name contains this text.
     */
    private static final String DEVICE_NAME = "BDE_WEIXIN_TTM";
    /**
     * The service, write and indicate UUIDs below are used for every write and indication;
     * onServicesDiscovered matches their 16-bit parts fee7, fec7 and fec8 by substring.
     */
    private static final String UUID_SERVICE = "0000fee7-0000-1000-8000-00805f9b34fb";
    private static final String UUID_WRITE = "0000fec7-0000-1000-8000-00805f9b34fb";
    private static final String UUID_INDICATE = "0000fec8-0000-1000-8000-00805f9b34fb";
    /**
     * Command text sent by EventDLJC when the device reports the DLZT tag.
     */
    private static final String PARAM = "DDYHSJ200002120000$";
    private Context context;
    /**
     * Set to true once services are discovered, then passed to EventEditUserConnect, which only
     * starts indications when it is true.
     */
    private boolean isRight;
    private MMBleGattCallback callback;

    /**
     * Later calls return the existing instance, and the Context they pass is ignored.
     */
    public static KongtangzhushouSDK getKongtangzhushouSDK(Context context) {
        if (kongtangzhushouSDK == null) {
            kongtangzhushouSDK = new KongtangzhushouSDK(context);
        }
        return kongtangzhushouSDK;
    }

    /**
     * Stores the listener, then scans for up to TIME_OUT. The found devices are reported in one
     * map keyed "name:mac", with each value a map of device, name and mac. Two devices with the
     * same name and address collapse into one entry, and a null name gives a key such as
     * "null:AA:BB:CC:DD:EE:FF".
     */
    public void scanAllDevice(final IScanCallback mIScanCallback) {
        this.mIScanCallback = mIScanCallback;
        bleManager.scanDevice(new ContainNameScanCallback(DEVICE_NAME, TIME_OUT) {
            @Override
            public void onDeviceFound(BluetoothDevice[] devices) {
                // Tests the final parameter rather than the field, so a listener set later through
                // setScanCallback does not change what this scan reports.
                if (mIScanCallback != null) {
                    HashMap scanResult = new HashMap<>();
                    for (int i = 0; i < devices.length; i++) {
                        BluetoothDevice device = devices[i];
                        String name = device.getName();
                        String mac = device.getAddress();
                        BleLog.d(TAG, "device: " + name + "  mac: " + mac);
                        HashMap<String, Object> entry = new HashMap<>();
                        entry.put("device", device);
                        entry.put("name", name);
                        entry.put("mac", mac);
                        scanResult.put(name + ":" + mac, entry);
                    }
                    mIScanCallback.onScanResult(scanResult);
                }
            }
        });
    }

    /**
     * 连接蓝牙设备并绑定SDK自带回调
     *
     * @param address  蓝牙mac
     * @param callback 链接回调
     */
    public void scanAndConnect(String address, final MMBleGattCallback callback) {
        // Replaces any earlier connection listener. The caller is told of success before services
        // are discovered, and again after discovery.
        this.callback = callback;
        bleManager.connectDevice(address, TIME_OUT, new BleGattCallback() {
            @Override
            public void onConnectFailure(BleException e) {
                // The GATT is closed before the caller hears of the failure; the caller always
                // receives null instead of the exception.
                Log.i(TAG, "连接失败或连接中断：\n" + e.toString());
                closeBluetoothGatt();
                callback.onConnectFailure(null);

            }

            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                // Cleared so that the device's init request on this new link can run
                // EventBleZhuangTai again.
                isInit = false;
                Log.i(TAG, "连接成功！");
                // Starts service discovery, which leads to onServicesDiscovered below.
                gatt.discoverServices();
                callback.onConnectSuccess(gatt, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Log.i(TAG, "服务被发现！");
                bleManager.getBluetoothState();
                BluetoothGattService service = null;
                List<BluetoothGattService> services = gatt.getServices();

                // Keeps the last service whose UUID text contains fee7, if several match.
                for (int i = 0; i < services.size(); i++) {
                    String name = String.valueOf(services.get(i).getUuid()).toLowerCase();
                    if (name.contains("fee7")) {
                        service = services.get(i);
                    }
                }

                List<BluetoothGattCharacteristic> list = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : list) {
                    if (characteristic.getUuid().toString().toLowerCase().contains("fec7")) {
                    }
                    if (characteristic.getUuid().toString().toLowerCase().contains("fec8")) {
                    }
                }
                // The device is marked ready, and the caller is told before EventEditUserConnect
                // registers the first indication.
                isRight = true;
                callback.onServicesDiscovered(gatt, status);
                EventEditUserConnect(isRight);
            }
        });
    }

    /**
     * Replaces the field only; a scan that has already started keeps the listener it was given.
     */
    public void setScanCallback(IScanCallback scanCallback) {
        mIScanCallback = scanCallback;
    }

    public void setIDeviceCallback(IDeviceCallback iDeviceCallback) {
        mIDeviceCallback = iDeviceCallback;
    }

    public void setConnCallback(MMBleGattCallback conn) {
        callback = conn;
    }

    public void stopScanBluetooth() {
        bleManager.stopScanDevice();
    }

    /**
     * Session stage: 1 after connect, 2 while the environment check runs, 3 while waiting for the
     * finger, and 0 after a result. The <= tests in EventBleZhuangTai and EventWenDu keep a late
     * message from moving the stage backwards.
     */
    private int step = 0;


    // 下面是外部调用时需要设置的监听
    private IScanCallback mIScanCallback;
    /**
     * Receives the stage codes below and the final result; it is called from BLE callbacks without
     * a null check.
     */
    private IDeviceCallback mIDeviceCallback;
    // 内部自身调用的Handler
    private Handler handlerOnUi = new Handler(Looper.getMainLooper());

    /**
     * Posts a one-shot indicate registration. Each notification is passed through getValue and
     * handleData, any reply is written back, and the registration is then renewed, so each
     * received chunk re-arms listening for the next one.
     */
    private void indicate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bleManager.indicateDevice(UUID_SERVICE, UUID_INDICATE, new BleCharacterCallback() {
                    @Override
                    public void onFailure(BleException exception) {
                        Log.i(TAG, "indicate  " + "onFailure");
                    }

                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                        Log.i(TAG, "indicate  " + Arrays.toString(characteristic.getValue()));
                        // Returns null while a frame is still incomplete; the joined frame is only
                        // available after its last chunk arrives.
                        byte[] value = getValue(characteristic);
                        Message message = handleData(value);
                        // If the encoded reply contains this fixed hex pattern, a fixed hex frame
                        // is written in its place. Otherwise the reply itself is written, and
                        // nothing is written when handleData returned null.
                        if (message != null && message.getBao() != null && HexUtil.encodeHexStr(message.getBao()).contains("a0208001800")) {
                            Log.i(TAG1, "indicate write " + "fe0100104e2300070a02080010001800");
                            write(Message.hexStringToBytes("fe0100104e2300070a02080010001800"));
                            indicate();
                        } else {
                            Log.i(TAG1, "indicate write " + "message.getBao()");
                            if (message != null) write(message.getBao());
                            indicate();
                        }
                    }


                });
            }
        }, 0);


    }

    /**
     * Runs 2000 ms after init. It wraps the command text into a Message through BleManager, writes
     * its bytes and re-arms the indication so the device's answer is received.
     */
    private void start() {
        Message message = bleManager.sendData("CCDLJC$");
        Log.i(TAG1, "write  " + "CCDLJC$");
        write(message.getBao());
        indicate();
    }

    /**
     * Posts the write to the main looper. The outcome is only logged; a failed write is not
     * retried and the caller is not told.
     */
    private void write(final byte[] param) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bleManager.writeDevice(UUID_SERVICE, UUID_WRITE, param, new BleCharacterCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                        Log.i(TAG, Arrays.toString(characteristic.getValue()));
                    }

                    @Override
                    public void onFailure(BleException exception) {
                        Log.i(TAG1, "write  " + "onFailure");
                    }
                });
            }
        }, 0);

    }

    /**
     * Stage codes passed to deviceMsgCallBack, each paired with one of the strings below. 6001 is
     * sent on connect, 6002 when init finishes, 6003 with the finger-temperature text, 6004 on
     * DDCWHM, 6005 on CCERRO or CCERBW, and 6006 after the environment result.
     */
    public final static int CODE_DEVICE_CALLBACK_INIT = 6001;
    public final static int CODE_DEVICE_CALLBACK_CHECK_TEM = 6002;
    public final static int CODE_DEVICE_CALLBACK_CHECK_FINGER_TEM = 6003;
    public final static int CODE_DEVICE_CALLBACK_CHECK_TEM_ERR = 6004;
    public final static int CODE_DEVICE_CALLBACK_GET_DATA_ERR = 6005;
    public final static int CODE_DEVICE_CALLBACK_IN_FINGER = 6006;
    private String detection_err = "未检测出结果，请重试";
    private String in_finger = "请放入手指测量血糖值";
    private String detectioning_environment = "正在检测周围环境温度，请稍后";
    private String detectioning_environment_err = "检测温度失败，请重试";
    private String initing = "正在初始化设备，请稍后";
    private String init_err = "初始化失败，请重试";


    /**
     * Delegates to BleManager; it is called on connect failure and after a result is delivered.
     */
    public void closeBluetoothGatt() {
        bleManager.closeBluetoothGatt();
    }

    /**
     * Set by the first EventBleZhuangTai of a session. It is cleared on connect success, in
     * EventEditUserConnect and after a result, so start is scheduled only once per connection even
     * if the init request repeats.
     */
    private boolean isInit = false;

    /**
     * blc初始化
     * 指令验证通过
     *
     * @param x
     */
    public void EventBleZhuangTai(boolean x) {
        // The check and the set happen under the lock, so two init requests racing through
        // separate callbacks cannot both schedule start.
        synchronized (lock) {
            if (isInit) {
                return;
            } else {
                isInit = true;
            }
            Log.w(TAG1, "EventBleZhuangTai: 完成初始化,请点击开始检测");
            // Reports 6002 unless the session has already reached the finger stage; the start
            // command is scheduled either way.
            if (step <= 2) {
                step = 2;
                mIDeviceCallback.deviceMsgCallBack(CODE_DEVICE_CALLBACK_CHECK_TEM, detectioning_environment);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            }, 2000);
        }
    }

    /**
     * "DLZT" 启动血糖检测命令
     *
     * @param x
     */

    public void EventDLJC(boolean x) {
        // Posts the PARAM write and re-arms the indication. These run before the CCJSOK reply that
        // handleData returns for the same DLZT frame, because that reply is posted afterwards by
        // indicate's callback.
        Log.w(TAG1, "电量检测:" + x);
        write(bleManager.sendData(PARAM).getBao());
        indicate();
    }

    /**
     * 蓝牙服务发现后开始监听并通知初始化
     *
     * @param x
     */
    public void EventEditUserConnect(boolean x) {
        // Runs only when discovery succeeded. It arms the first indication, resets the stage to 1
        // and tells the caller that init has begun.
        if (x) {
            indicate();
            Log.w(TAG1, "EventEditUserConnect: 蓝牙连接成功");
            step = 1;
            isInit = false;
            mIDeviceCallback.deviceMsgCallBack(CODE_DEVICE_CALLBACK_INIT, initing);
        }
    }

    /**
     * "DDCSZY" 血糖值检测结果
     *
     * @param detectionResult
     */
    public void EventXueTangZhi(String detectionResult) {
        // Resets the stage and init flag, then delivers JSON such as
        // {"deviceType":4,"glucoseValue":"5.6"} through onParseCallback with code 0. The GATT is
        // closed and Bluetooth is disabled afterwards, so the session ends with the result.
        Log.w(TAG1, "EventXueTangZhi: 血糖值:" + detectionResult);
        JSONObject jsonObject = new JSONObject();
        try {
            //deviceType  设备类型 4=血糖
            //glucoseValue 血糖值
            isInit = false;
            step = 0;
            jsonObject.put("deviceType", 4);
            jsonObject.put("glucoseValue", detectionResult);
            mIDeviceCallback.onParseCallback(0, jsonObject.toString(), true);
            closeBluetoothGatt();
            bleManager.disableBluetooth();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "DDSZER" 手指温度
     *
     * @param value
     */
    public void EventFingerWenDu(String value) {
        // Only logs the text; handleData sends the 6003 callback itself.
        Log.w(TAG1, "EventFingerWenDu: " + value);
    }

    /**
     * "CCFRSZ" / "CCERRO" 手指放入状态
     *
     * @param value
     */
    public void EventInsertFinger(String value) {
        if (value.contains("放入")) {

        }
    }

    /**
     * "DDHJER" 环境检测结果
     *
     * @param value
     */
    public void EventWenDu(String value) {
        // Raises the stage to 3 and asks for the finger. The start command is then written
        // whatever environment text was decoded, and no indication is re-armed here.
        Log.w(TAG1, "EventWenDu: " + value + ",请插入手指");
        if (step <= 3) {
            step = 3;
            mIDeviceCallback.deviceMsgCallBack(CODE_DEVICE_CALLBACK_IN_FINGER, in_finger);
        }
        //向底层发送开始计算手指温度的指令
        startString = "CCSTAT$";
        write(bleManager.sendData(startString).getBao());

    }

    /**
     * "CCFRCS" 异常原因
     *
     * @param value
     */
    public void EventCanShuError(boolean value) {
        // Only logs; the value passed in is not used.
        Log.w(TAG1, "EventCanShuError: " + "手指未放入");
    }

    /**
     * "DDJSOK" 计算完成, 开始环境检测
     *
     * @param value
     */
    public void EventHuanJingJianCe(boolean value) {
        // Writes the environment-check command when true. handleData sends no reply for the DDJSOK
        // frame that triggers this.
        if (value) {
            write(bleManager.sendData("CCHJJC$").getBao());
            Log.w(TAG1, "EventHuanJingJianCe: " + "开始环境检测");
        }
    }

    /**
     * 1   手指温度过低
     * 2   红外线异常
     * 3   电量不足
     * 4   强制关机
     * 5   机器内部温度过高
     *
     * @param value
     */
    public void EventWrongNumber(String value) {
        // Only logs the reason; handleData reports the generic environment error code to the
        // caller.
        Log.w(TAG1, "EventWrongNumber: " + value);
    }

    /**
     * Guards EventBleZhuangTai only; the other shared fields are accessed without it.
     */
    final Object lock = new Object();

    /**
     * Scratch buffer holding the joined bytes of the last append in getValue.
     */
    private byte[] bao;
    /**
     * Bytes of the frame being assembled. It is replaced by each chunk starting with fe and is
     * null until the first header arrives.
     */
    private byte[] frame = null;
    /**
     * Total frame length read from the header. It stays 0 when the header chunk is shorter than 4
     * bytes.
     */
    private int length = 0;

    /**
     * Scratch reference to the chunk being appended.
     */
    private byte[] chunk = null;

    /**
     * Reassembles one frame from notifications. A chunk whose hex starts with "fe" is a header
     * chunk: it is returned if it holds the whole frame, else it is stored and null is returned.
     * Each later chunk is appended to the stored bytes, and the joined frame is returned once it
     * reaches the length in its header.
     */
    public byte[] getValue(final BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, HexUtil.encodeHexStr(characteristic.getValue()));
        // A header chunk is detected by its first byte being 0xFE, which the hex encoding shows as
        // the prefix "fe".
        if (HexUtil.encodeHexStr(characteristic.getValue()).startsWith("fe")) {
            length = 0;
            frame = null;
            frame = characteristic.getValue();
            if (frame.length >= 4) {
                // Big-endian 16-bit length from bytes 2 and 3. For example, bytes fe 01 00 1c give
                // 28: a 20-byte first chunk is stored, and an 8-byte second chunk makes 20 + 8 =
                // 28, which is not below 28, so the joined 28 bytes are returned.
                length = ((frame[2] & 0xFF) << 8) + (frame[3] & 0xFF);
                if (frame.length >= length) {
                    return frame;
                }
            }
        } else {
            // A continuation chunk that arrives before any header is dropped and null is returned.
            if (frame == null || characteristic.getValue() == null) {
                return null;
            }
            byte[] current = characteristic.getValue();
            // Both branches append this chunk to the stored bytes. While the frame is still short
            // of its length, the joined bytes are stored and null is returned.
            if (frame.length + current.length < length) {
                chunk = characteristic.getValue();
                bao = new byte[frame.length + chunk.length];
                for (int i = 0; i < bao.length; i++) {
                    if (i < frame.length) {
                        bao[i] = frame[i];
                    } else {
                        bao[i] = chunk[i - frame.length];
                    }
                }
                frame = bao;
                return null;
            } else {
                chunk = characteristic.getValue();
                bao = new byte[frame.length + chunk.length];
                for (int i = 0; i < bao.length; i++) {
                    if (i < frame.length) {
                        bao[i] = frame[i];
                    } else {
                        bao[i] = chunk[i - frame.length];
                    }
                }
                Log.d(TAG, "bao:" + HexUtil.encodeHexStr(bao));
                return bao;
            }
        }

        return null;
    }


    /**
     * Dispatches on the command id in the decoded head. 10001 gets an auth reply with id 20001,
     * and 10003 gets an init reply with id 20003 and also triggers EventBleZhuangTai. 10002
     * carries text whose tags drive the Event methods. Each reply copies the request's sequence
     * number.
     */
    public Message handleData(byte[] bao) {
        message = ManageMessage.getMessage(bao);
        Log.i(TAG, "getcmdId:" + message.getMessageHead().getnCmdId());
        if (message.getMessageHead().getnCmdId() == 10001) {
            ProtoBuffer.AuthResponse.Builder authResponseBuilder = ProtoBuffer.AuthResponse.newBuilder();
            ProtoBuffer.BaseResponse.Builder baseResponseBuilder = ProtoBuffer.BaseResponse.newBuilder();
            baseResponseBuilder.setErrCode(0);
            authResponseBuilder.setBaseResponse(baseResponseBuilder);
            authResponseBuilder.setAesSessionKey(ByteString.copyFromUtf8("111111"));
            ProtoBuffer.AuthResponse authResponse = authResponseBuilder.build();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                authResponse.writeTo(byteArrayOutputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Message reply = ManageMessage.setMessage(20001, byteArrayOutputStream.toByteArray());
            reply.getMessageHead().setnSeq(message.getMessageHead().getnSeq());
            return reply;
        } else if (message.getMessageHead().getnCmdId() == 10003) {
            ProtoBuffer.InitResponse.Builder initResponseBuilder = ProtoBuffer.InitResponse.newBuilder();
            ProtoBuffer.BaseResponse.Builder baseResponseBuilder = ProtoBuffer.BaseResponse.newBuilder();
            baseResponseBuilder.setErrCode(0);
            initResponseBuilder.setBaseResponse(baseResponseBuilder);
            initResponseBuilder.setUserIdHigh(0);
            initResponseBuilder.setUserIdLow(0);
            ProtoBuffer.InitResponse initResponse = initResponseBuilder.build();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                initResponse.writeTo(byteArrayOutputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Message reply = ManageMessage.setMessage(20003, byteArrayOutputStream.toByteArray());
            reply.getMessageHead().setnSeq(message.getMessageHead().getnSeq());
            EventBleZhuangTai(true);
            return reply;
        } else if (message.getMessageHead().getnCmdId() == 10002) {
            try {
                ProtoBuffer.SendDataRequest sendDataRequest = ProtoBuffer.SendDataRequest.parseFrom(message.getBody());
                String data = sendDataRequest.getData().toStringUtf8();
                Log.i(TAG, "dataString:" + data);
                // The digit test runs on the whole text and checks 0 before 1, so the first digit
                // found in that order decides the result.
                if (data.contains("DDSZER")) {
                    String fw;
                    if (data.contains("0")) {
                        fw = ("手指温度正常");
                    } else if (data.contains("1")) {
                        fw = ("手指温度过冷");
                    } else {
                        fw = ("手指温度过热");
                    }
                    EventFingerWenDu(fw);
                    mIDeviceCallback.deviceMsgCallBack(CODE_DEVICE_CALLBACK_CHECK_FINGER_TEM, fw);
                }
                // Checked independently of the chain below. The three characters after the
                // six-letter tag are read as tenths, so "DDCSZY056$" gives 56 / 10 = 5.6;
                // non-numeric digits are only logged.
                if (data.contains("DDCSZY") && data.length() >= 9) {
                    String digits = data.substring(6, 9);
                    try {
                        double glucose = Double.parseDouble(digits) / 10;
                        EventXueTangZhi(String.valueOf(glucose));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Only the first matching tag in this chain is handled, so a text holding several
                // tags triggers one event.
                if (data.contains("DLZT")) {
                    EventDLJC(true);
                } else if (data.contains("DDJSOK")) {
                    EventHuanJingJianCe(true);

                } else if (data.contains("DDCWHM")) {
                    //1 	手指温度过低
                    //2	红外线异常
                    //3	电量不足
                    //4	强制关机
                    //5	机器内部温度过高
                    String reason;
                    // Digits are tested in order 1 to 4, and anything else maps to reason 5. The
                    // caller receives the generic environment-error text, not this reason.
                    if (data.contains("1")) {
                        reason = ("手指温度过低");
                    } else if (data.contains("2")) {
                        reason = ("红外线异常");
                    } else if (data.contains("3")) {
                        reason = ("电量不足");
                    } else if (data.contains("4")) {
                        reason = ("强制关机");
                    } else {
                        reason = ("机器内部温度过高");
                    }
                    EventWrongNumber(reason);
                    mIDeviceCallback.deviceMsgCallBack(CODE_DEVICE_CALLBACK_CHECK_TEM_ERR, detectioning_environment_err);
                } else if (data.contains("CCFRSZ")) {
                    EventInsertFinger("已插入手指");
                } else if (data.contains("CCERRO")) {
                    EventInsertFinger("手指未放入");
                    mIDeviceCallback.deviceMsgCallBack(CODE_DEVICE_CALLBACK_GET_DATA_ERR, detection_err);

                } else if (data.contains("CCFRCS")) {
                    EventCanShuError(true);
                } else if (data.contains("CCERBW")) {
                    Log.w(TAG, "handleData: 数据不稳定,请重新检测");
                    mIDeviceCallback.deviceMsgCallBack(CODE_DEVICE_CALLBACK_GET_DATA_ERR, detection_err);
                } else if (data.contains("DDHJER")) {
                    //0 	环境符合要求
                    //1 	环境温度过冷
                    //2	环境温度过热
                    //3	环境湿度过干燥
                    //4	环境湿度过湿润
                    String environment;
                    // Values 0 to 3 are tested in order, and anything else maps to value 4, humid.
                    if (data.contains("0")) {
                        environment = ("环境符合要求");
                    } else if (data.contains("1")) {
                        environment = ("环境温度过冷");
                    } else if (data.contains("2")) {
                        environment = ("环境温度过热");
                    } else if (data.contains("3")) {
                        environment = ("环境湿度过干燥");
                    } else {
                        environment = ("环境湿度过湿润");
                    }
                    EventWenDu(environment);
                }
                // These two tags get no reply, while every other text, even one with no known tag,
                // is acknowledged with "CCJSOK$" under id 20002.
                if (data.contains("DDCWHM") || data.contains("DDJSOK")) {

                    return null;
                } else {
                    ProtoBuffer.SendDataResponse.Builder sendDataResponseBuilder = ProtoBuffer.SendDataResponse.newBuilder();
                    ProtoBuffer.BaseResponse.Builder baseResponseBuilder = ProtoBuffer.BaseResponse.newBuilder();
                    baseResponseBuilder.setErrCode(0);
                    sendDataResponseBuilder.setBaseResponse(baseResponseBuilder);
                    sendDataResponseBuilder.setData(ByteString.copyFromUtf8("CCJSOK" + "\u0024"));
                    ProtoBuffer.SendDataResponse sendDataResponse = sendDataResponseBuilder.build();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    try {
                        sendDataResponse.writeTo(byteArrayOutputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Message reply = ManageMessage.setMessage(20002, byteArrayOutputStream.toByteArray());
                    reply.getMessageHead().setnSeq(message.getMessageHead().getnSeq());
                    return reply;
                }

            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }

        }
        // Any other command id gets no reply.
        return null;

    }

    /**
     * 异步任务
     *
     * @param action
     * @param delayMillis
     */
    public final void runOnUiThread(Runnable action, int delayMillis) {
        // Always posts, even with a delay of 0, so the action runs on a later main-loop turn and
        // never inline.
        handlerOnUi.postDelayed(action, delayMillis);
    }


}
