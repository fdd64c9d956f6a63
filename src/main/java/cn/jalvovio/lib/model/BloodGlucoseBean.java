/*
 * One glucose reading. Only the value and the measure time are settable; the device and source
 * fields are read-only.
 */
package cn.jalvovio.lib.model;

/**
 * 血糖数据
 */
public interface BloodGlucoseBean extends DataBean {
    float getGlucose_value();
    void setGlucose_value(float glucose_value);
    long getMeasure_time();
    void setMeasure_time(long measure_time);
    int getLevel();
    int getOpen_profile_id();
    String getDevice_sn();
    String getDevice_no();
    String getData_source();
}
