/*
 * One blood pressure reading with high and low pressure, heart rate and level, exposed read-only
 * along with its device and source fields.
 */
package cn.jalvovio.lib.model;

/**
 * 血压数据
 */
public interface BloodPressureBean extends DataBean {
    long getMeasure_time();
    int getHigh_press();
    int getLow_press();
    int getHeart_rate();
    int getBloodpress_level();
    int getAvg_press_value();
    int getOpen_profile_id();
    String getDevice_sn();
    String getDevice_no();
    String getData_source();
}
