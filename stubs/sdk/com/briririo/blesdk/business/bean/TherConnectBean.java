// Stand-in for the vendor's thermometer parsing SDK (com.briririo.blesdk): answer to the
// thermometer's connect request; getParse() is the reply frame (it sets the thermometer's clock).
package com.briririo.blesdk.business.bean;

public class TherConnectBean {
    private final String parse;

    public TherConnectBean(String parse) {
        this.parse = parse;
    }

    public String getParse() {
        return parse;
    }

    @Override
    public String toString() {
        return "TherConnectBean{parse=" + parse + "}";
    }
}
