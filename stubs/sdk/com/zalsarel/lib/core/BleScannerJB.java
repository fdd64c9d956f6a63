// Stand-in for the body-fat scale SDK's BleScannerJB (com.zalsarel): only its ScaleMode, which MOSdkInfo receives.
package com.zalsarel.lib.core;

public class BleScannerJB {

    public enum ScaleMode {
        /** weight only */
        WEIGHT,
        /** weight and impedance */
        BODY_FAT
    }
}
