/*
 * One sleep record. date_time is a string and measure_time a long. It also holds total and
 * effective duration, deep and light times, and device and source fields, all settable.
 */
package cn.jalvovio.lib.model;

/**
 * 睡眠数据
 */
public interface SleepBean extends DataBean {
    String getData_source();
    void setData_source(String data_source);
    String getDate_time();
    void setDate_time(String date_time);
    int getDeep_time();
    void setDeep_time(int deep_time);
    String getDevice_no();
    void setDevice_no(String device_no);
    String getDevice_sn();
    void setDevice_sn(String device_sn);
    int getDuration();
    void setDuration(int duration);
    int getEffect_duration();
    void setEffect_duration(int effect_duration);
    int getLight_time();
    void setLight_time(int light_time);
    long getMeasure_time();
    void setMeasure_time(long measure_time);
}
