// Stand-in for the vendor's scale SDK (com.torvavio.ble): connection and measurement events.
package com.torvavio.ble;

import java.util.List;

public interface QNBleCallback extends QNResultCallback {
    void onConnectStart(QNBleDevice device);

    void onConnected(QNBleDevice device);

    void onDisconnected(QNBleDevice device);

    void onDeviceModelUpdate(QNBleDevice device);

    void onReceivedStoreData(QNBleDevice device, List<QNData> dataList);

    void onReceivedData(QNBleDevice device, QNData data);

    void onUnsteadyWeight(QNBleDevice device, float weight);
}
