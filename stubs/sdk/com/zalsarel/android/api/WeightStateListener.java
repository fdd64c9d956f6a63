// Stand-in for the body-fat scale SDK's WeightStateListener (com.zalsarel).
package com.zalsarel.android.api;

import com.zalsarel.android.api.net.dto.DTOPersonalAnalyticsData;
import com.zalsarel.lib.core.BleScannerJB;

public interface WeightStateListener {
    /** the scale is on and empty */
    void onIdle(BleScannerJB.ScaleMode scaleMode);

    /** code 0 = done */
    void onWeightCompleted(int code, DTOPersonalAnalyticsData data);

    /** live weight, kg */
    void onWeighting(double weight);
}
