// Stand-in for the Sharkey band SDK's Sharkey (com.watchdata.sharkey.sdk): one band seen in a scan.
package com.watchdata.sharkey.sdk;

public class Sharkey {
    /** the band shows a number the user confirms (ISharkeyConnApi.pairConfirm) */
    public static final int PAIR_TYPE_NUMCODE = 1;

    private final String name;
    private final String mac;
    private final int pairType;
    private final int type;
    private final int version;
    private final String serNum;

    public Sharkey(String name, String mac, int pairType, int type, int version, String serNum) {
        this.name = name;
        this.mac = mac;
        this.pairType = pairType;
        this.type = type;
        this.version = version;
        this.serNum = serNum;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public int getPairType() {
        return pairType;
    }

    public int getType() {
        return type;
    }

    /** the model name the band advertises */
    public String getTypeName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public String getSerNum() {
        return serNum;
    }
}
