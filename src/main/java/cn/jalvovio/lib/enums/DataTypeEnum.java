/*
 * Passed to fetchApiDeviceData and handed back to the query and Bluetooth listeners to tag which
 * measurement kind a call or reading concerns.
 */
package cn.jalvovio.lib.enums;

/**
 * 数据类型
 */
public enum DataTypeEnum {
    DATA_SPORT,             // 运动
    DATA_SLEEP,             // 睡眠
    DATA_BLOOD_PRESSURE,    // 血压
    DATA_BLOOD_GLUCOSE,     // 血糖
    DATA_TEMPERATURE,       // 体温
    DATA_SLIMMING,          // 体脂/体重
    DATA_HEART,             // 心率
    DATA_SPO2,              // 实时血氧
    SEND_DATA_SPO2,         // 汇总上传的血氧
    DATA_ALL                // 全部数据
}
