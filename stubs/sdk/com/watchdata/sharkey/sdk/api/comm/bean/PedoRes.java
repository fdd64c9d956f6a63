// Stand-in for the Sharkey band SDK's PedoRes (com.watchdata.sharkey.sdk).
package com.watchdata.sharkey.sdk.api.comm.bean;

import java.util.List;

public class PedoRes {
    private final int res;
    private final List<PedoData> pedoInfos;

    public PedoRes(int res, List<PedoData> pedoInfos) {
        this.res = res;
        this.pedoInfos = pedoInfos;
    }

    /** 0 = at least one record read */
    public int getRes() {
        return res;
    }

    public List<PedoData> getPedoInfos() {
        return pedoInfos;
    }
}
