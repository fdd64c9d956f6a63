// Stand-in for the B3 band SDK's LDSportRecordLKLDecorator (com.landicorp.android): turns the band's hourly
// counts into hour items with the distance from the user's step size.
package com.landicorp.android.ldlklsdkcontroller.decoder;

import com.fenvetix.platform.device.entity.SportsRecord;
import com.landicorp.android.landibandb3sdk.bean.LDSportRecord;

import java.util.ArrayList;
import java.util.List;

public class LDSportRecordLKLDecorator {
    private final LDSportRecord record;
    private final int stepSize;

    /** @param stepSize stride in cm */
    public LDSportRecordLKLDecorator(LDSportRecord record, int stepSize) {
        this.record = record;
        this.stepSize = stepSize;
    }

    public List<SportsRecord.SportsRecordHourItem> getRecord() {
        List<SportsRecord.SportsRecordHourItem> list = new ArrayList<>();
        for (LDSportRecord.LDSportRecordItem item : record.getSportRecordItems()) {
            int metres = (item.runCount + item.walkCount) * stepSize / 100;
            list.add(new SportsRecord.SportsRecordHourItem(item.runCount, item.walkCount, metres, item.calorie));
        }
        return list;
    }
}
