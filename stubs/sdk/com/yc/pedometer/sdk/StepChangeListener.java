// Stand-in for the vendor's band SDK (com.yc.pedometer): today's step totals after a step sync.
package com.yc.pedometer.sdk;

import com.yc.pedometer.info.StepOneDayAllInfo;

public interface StepChangeListener {
    void onStepChange(StepOneDayAllInfo info);
}
