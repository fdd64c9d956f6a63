// Stand-in for the vendor's thermometer parsing SDK (com.briririo.blesdk): readings stored in the
// thermometer; getParse() is the acknowledgement frame to write back.
package com.briririo.blesdk.business.bean;

import java.util.List;

public class TherHistoryBean {
    private final String parse;
    private final List<TempBean> tempList;

    public TherHistoryBean(String parse, List<TempBean> tempList) {
        this.parse = parse;
        this.tempList = tempList;
    }

    public String getParse() {
        return parse;
    }

    public List<TempBean> getTempList() {
        return tempList;
    }
}
