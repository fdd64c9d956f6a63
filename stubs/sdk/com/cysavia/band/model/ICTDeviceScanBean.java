// Stand-in for the cysavia band SDK's ICTDeviceScanBean (com.cysavia.band): one band seen in a scan.
package com.cysavia.band.model;

public class ICTDeviceScanBean {
    private final String deviceName;
    private final String macAddress;
    private final String serialNumber;

    public ICTDeviceScanBean(String deviceName, String macAddress, String serialNumber) {
        this.deviceName = deviceName;
        this.macAddress = macAddress;
        this.serialNumber = serialNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
