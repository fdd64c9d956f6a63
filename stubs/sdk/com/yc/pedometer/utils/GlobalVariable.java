// Stand-in for the vendor's band SDK (com.yc.pedometer): shared names.
package com.yc.pedometer.utils;

public class GlobalVariable {
    /** SharedPreferences file of the app's band settings */
    public static final String SettingSP = "com.yc.pedometer.setting";
    /** broadcast with int extra "battery" (%) */
    public static final String READ_BATTERY_ACTION = "com.yc.pedometer.READ_BATTERY";
    /** broadcast with String extra "version" */
    public static final String READ_BLE_VERSION_ACTION = "com.yc.pedometer.READ_BLE_VERSION";
}
