package cn.jalvovio.core.lib.bluetooth;

import java.util.HashMap;

/**
 * 扫描结果回调。The maps stay raw because callers pass different type arguments.
 */
public interface IScanCallback {

    /**
     * "name:mac" -> { "device": BluetoothDevice, "name": String, "mac": String }
     */
    void onScanResult(HashMap scanResult);

    /**
     * { "id": String } of a device that reports an id instead of a MAC
     */
    void onScanResultId(HashMap scanResult);
}
