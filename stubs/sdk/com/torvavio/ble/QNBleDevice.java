// Stand-in for the vendor's scale SDK (com.torvavio.ble): a scale found by the scan.
package com.torvavio.ble;

public class QNBleDevice {
    private final String mac;
    private final String deviceName;
    int state;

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

    /** the advertised name after the "QN-" prefix */
    public String getModel() {
        return deviceName.substring(QNBleApi.NAME_PREFIX.length());
    }

    /** 1 while the SDK holds a connection to the scale, else 0 */
    public int getDeviceState() {
        return state;
    }
}
