// Stand-in for the vendor's scale SDK (com.torvavio.ble): one value of a reading. Types: 2 weight kg,
// 3 BMI, 4 body fat %, 7 body water %, 9 muscle kg, 10 bone kg, 12 BMR kcal.
package com.torvavio.ble;

public class QNItemData {
    public int type;
    public float value;

    QNItemData(int type, float value) {
        this.type = type;
        this.value = value;
    }
}
