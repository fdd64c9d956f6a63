// Stand-in for the vendor's band SDK (com.yc.pedometer): new sleep data is stored (read it with UTESQLOperate.querySleepInfo).
package com.yc.pedometer.sdk;

public interface SleepChangeListener {
    void onSleepChange();
}
