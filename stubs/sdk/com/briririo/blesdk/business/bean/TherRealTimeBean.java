// Stand-in for the vendor's thermometer parsing SDK (com.briririo.blesdk): a live reading;
// getParse() is the acknowledgement frame to write back.
package com.briririo.blesdk.business.bean;

public class TherRealTimeBean {
    private final String parse;
    private final TempBean tempObj;

    public TherRealTimeBean(String parse, TempBean tempObj) {
        this.parse = parse;
        this.tempObj = tempObj;
    }

    public String getParse() {
        return parse;
    }

    public TempBean getTempObj() {
        return tempObj;
    }
}
