// Stand-in for the body-fat scale SDK's DTOGuestInfo (com.zalsarel): only its Gender.
package com.zalsarel.android.api.net.dto;

public class DTOGuestInfo {

    public enum Gender {
        MALE, FEMALE
    }
}
