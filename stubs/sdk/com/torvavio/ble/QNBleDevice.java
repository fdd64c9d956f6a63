// Stand-in for the vendor's scale SDK (com.torvavio.ble): a scale found by the scan (none is found
// while the SDK is not validated).
package com.torvavio.ble;

public class QNBleDevice {
    private final String mac;
    private final String deviceName;

    QNBleDevice(String mac, String deviceName) {
        this.mac = mac;
        this.deviceName = deviceName;
    }

    public String getMac() {
        return mac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getModel() {
        return deviceName;
    }

    /** 1 while the SDK holds a connection to the scale, else 0 */
    public int getDeviceState() {
        return 0;
    }
}
