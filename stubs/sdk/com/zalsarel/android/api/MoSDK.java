/*
 * Stand-in for the body-fat scale SDK's MoSDK (com.zalsarel), with only the members MOSdkInfo calls.
 * The vendor cloud client-token sign-in (initializeClient) is a plain stand-in without network: the
 * token is given later on the main thread, as a reply would come. initializeDevice accepts a key that
 * is a Bluetooth address.
 *
 * startWeight reads the scale whose address equals an accepted key from its LE advertisements (legacy
 * BluetoothAdapter.startLeScan), manufacturer-specific data (AD type 0xFF):
 *   [0-1] company id (any), [2] mode (0 weight only, 1 body fat), [3] state (0 empty, 1 weighing,
 *   2 stable), [4-7] weight in grams, [8-9] impedance in ohms (0 = not measured); unsigned big-endian.
 * A repeat of the previous advertisement is ignored; a stable weight ends the weighing.
 * Body composition from weight W (kg), height H (cm), impedance Z (ohm), age A:
 *   total body water TBW = 0.396 H²/Z + 0.143 W + 8.399 (men), 0.382 H²/Z + 0.105 W + 8.315 (women), kg;
 *   fat-free mass FFM = TBW / 0.732; body fat % = (W - FFM) / W x 100; water % = TBW / W x 100;
 *   bone = 0.05 FFM, muscle = FFM - bone (kg); BMI = W / (H/100)²;
 *   BMR = 10 W + 6.25 H - 5 A + 5 (men) / - 161 (women) kcal.
 *   Without a height these are 0; without an impedance only BMI and BMR are given.
 * Listeners run on the Bluetooth callback thread.
 */
package com.zalsarel.android.api;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.zalsarel.android.api.net.ClientTokenManager;
import com.zalsarel.android.api.net.dto.DTOGuestInfo;
import com.zalsarel.android.api.net.dto.DTOPersonalAnalyticsData;
import com.zalsarel.lib.core.BleScannerJB;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MoSDK {
    private static MoSDK instance;
    private BluetoothAdapter.LeScanCallback scan;
    private final Set<String> devices = new HashSet<>();

    public static synchronized MoSDK getInstance(Application application) {
        if (instance == null) {
            instance = new MoSDK();
        }
        return instance;
    }

    public void initializeClient(String clientId, String clientSecret, ClientTokenManager.OnClientTokenExpirationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onTokenAvailable);
    }

    public void initializeDevice(String key, DeviceInitListener listener) {
        if (key != null && BluetoothAdapter.checkBluetoothAddress(key.toUpperCase())) {
            devices.add(key.toUpperCase());
            listener.onDeviceInitSuccess();
        } else {
            listener.onDeviceInitFailure();
        }
    }

    public synchronized void startWeight(final String key, String guestId, DTOGuestInfo.Gender gender, final int age,
                                         final double height, final WeightStateListener listener) {
        stopWeight();
        if (!devices.contains(key.toUpperCase())) {
            return;
        }
        final boolean male = gender == DTOGuestInfo.Gender.MALE;
        scan = new BluetoothAdapter.LeScanCallback() {
            private byte[] last;

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
                byte[] m = manufacturerData(record);
                if (!device.getAddress().equalsIgnoreCase(key) || m == null || m.length < 10 || Arrays.equals(m, last)) {
                    return;
                }
                last = m;
                int grams = ByteBuffer.wrap(m, 4, 4).getInt();
                if (m[3] == 0) {
                    listener.onIdle(m[2] == 1 ? BleScannerJB.ScaleMode.BODY_FAT : BleScannerJB.ScaleMode.WEIGHT);
                } else if (m[3] == 1) {
                    listener.onWeighting(grams / 1000.0);
                } else if (m[3] == 2) {
                    stopWeight();
                    listener.onWeightCompleted(0, analyse(grams, (m[8] & 0xFF) << 8 | (m[9] & 0xFF), height, age, male));
                }
            }
        };
        BluetoothAdapter.getDefaultAdapter().startLeScan(scan);
    }

    private synchronized void stopWeight() {
        if (scan != null) {
            BluetoothAdapter.getDefaultAdapter().stopLeScan(scan);
            scan = null;
        }
    }

    private static DTOPersonalAnalyticsData analyse(int grams, int z, double h, int age, boolean male) {
        double w = grams / 1000.0;
        if (h <= 0) {
            return new DTOPersonalAnalyticsData(grams, 0, 0, 0, 0, 0, 0);
        }
        double bmi = w / (h / 100 * h / 100);
        double bmr = 10 * w + 6.25 * h - 5 * age + (male ? 5 : -161);
        if (z <= 0) {
            return new DTOPersonalAnalyticsData(grams, bmi, 0, 0, 0, 0, bmr);
        }
        double tbw = male ? 0.396 * h * h / z + 0.143 * w + 8.399 : 0.382 * h * h / z + 0.105 * w + 8.315;
        double ffm = tbw / 0.732;
        double bone = 0.05 * ffm;
        return new DTOPersonalAnalyticsData(grams, bmi, (w - ffm) / w * 100, tbw / w * 100, ffm - bone, bone, bmr);
    }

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
