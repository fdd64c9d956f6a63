/*
 * Logs the GATT tree already held by a connection, with descriptors indented under characteristics
 * and characteristics under services.
 */
package cn.jalvovio.core.lib.bluetooth.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import cn.jalvovio.core.lib.bluetooth.log.BleLog;

/**
 * 蓝牙工具
 */
public class BluetoothUtil {
    private static final String TAG = "BluetoothUtil";

    /**
     * 打印服务、特征（属性）和描述器；null gatt prints nothing
     */
    public static void printServices(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        // Nothing here starts service discovery; only what gatt.getServices already returns is
        // printed.
        for (BluetoothGattService service : gatt.getServices()) {
            BleLog.i(TAG, "service: " + service.getUuid());
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                // Properties print as an unpadded hex mask, e.g. read (0x02) plus notify (0x10)
                // gives "properties: 0x12".
                BleLog.i(TAG, "  characteristic: " + c.getUuid() + " properties: 0x" + Integer.toHexString(c.getProperties()));
                for (BluetoothGattDescriptor d : c.getDescriptors()) {
                    BleLog.i(TAG, "    descriptor: " + d.getUuid());
                }
            }
        }
    }
}
