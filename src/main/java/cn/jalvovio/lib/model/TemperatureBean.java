/*
 * Read-only temperature reading with level, time, device and source fields.
 */
package cn.jalvovio.lib.model;

/**
 * 体温数据
 */
public interface TemperatureBean extends DataBean {
    long getMeasure_time();
    float getTemperature();
    int getLevel();
    int getOpen_profile_id();
    String getDevice_sn();
    String getDevice_no();
    String getData_source();
}
