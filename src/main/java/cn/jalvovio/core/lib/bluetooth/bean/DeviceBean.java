/*
 * Immutable pair of a device name and a scan type. The one-argument constructor defaults the scan
 * type to 1.
 */
package cn.jalvovio.core.lib.bluetooth.bean;

/**
 * 设备类型条目：设备名称与扫描类型（1、2 走蓝牙流程）
 */
public class DeviceBean {
    private String name;
    private int scanType;

    public DeviceBean(String name) {
        this(name, 1);
    }

    public DeviceBean(String name, int scanType) {
        this.name = name;
        this.scanType = scanType;
    }

    public String getName() {
        return name;
    }

    public int getScanType() {
        return scanType;
    }
}
