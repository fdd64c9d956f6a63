// Stand-in for the vendor's scale BLE SDK (com.landatia.sdk.ble): the profile sent to the scale.
package com.landatia.sdk.ble;

public class User {
    int age;
    /** cm */
    int height;
    /** 1 male, otherwise female */
    int sex;

    public void setAge(int age) {
        this.age = age;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }
}
