// Stand-in for the Sharkey band SDK's PedoData (com.watchdata.sharkey.sdk): one pedometer record.
package com.watchdata.sharkey.sdk.api.comm.bean;

public class PedoData {
    private int type;
    private final int allNumData;
    private final int runNumData;
    private final int walkNumData;

    public PedoData(int type, int allNumData, int runNumData, int walkNumData) {
        this.type = type;
        this.allNumData = allNumData;
        this.runNumData = runNumData;
        this.walkNumData = walkNumData;
    }

    /** 1 = walk and run steps, 2 = total steps only */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAllNumData() {
        return allNumData;
    }

    public int getRunNumData() {
        return runNumData;
    }

    public int getWalkNumData() {
        return walkNumData;
    }
}
