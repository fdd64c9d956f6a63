// Stand-in for the vendor's scale/thermometer parsing SDK (com.briririo.blesdk): result callback.
package com.briririo.blesdk.business.interf;

public interface IParseBack {
    /**
     * 10001 error text, 10002 info text; 20001/20002 hex frame to write to the device, 20003 hex
     * result of a fat/unit setting; 30001 weight (Float), 30002 MeasureResp; 20001 TherConnectBean,
     * 21002 TherRealTimeBean, 21003 TherHistoryBean, 21004 CommonSetBean.
     */
    void parseResp(int code, Object obj);
}
