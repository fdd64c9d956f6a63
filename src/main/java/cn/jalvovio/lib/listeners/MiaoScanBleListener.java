/*
 * Receives scan results as a list of string-to-string maps, one map per device.
 */
package cn.jalvovio.lib.listeners;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 蓝牙扫描结果，每项含 name 与 mac
 */
public interface MiaoScanBleListener {
    void onScanbleResponse(ArrayList<HashMap<String, String>> list);
}
