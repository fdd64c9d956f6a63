// Stand-in for the vendor's thermometer parsing SDK (com.briririo.blesdk): result of a setting.
package com.briririo.blesdk.business.bean;

public class CommonSetBean {
    private final boolean ok;

    public CommonSetBean(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }
}
