/*
 * One heart rate reading with its time, device sn and number, data source and open_profile_id;
 * Spo2Bean extends it to add oxygen.
 */
package cn.jalvovio.lib.model;

/**
 * 心率数据
 */
public interface HeartBean extends DataBean {
    String getData_source();
    void setData_source(String data_source);
    String getDevice_no();
    void setDevice_no(String device_no);
    String getDevice_sn();
    void setDevice_sn(String device_sn);
    int getHeart_rate();
    void setHeart_rate(int heart_rate);
    long getMeasure_time();
    void setMeasure_time(long measure_time);
    int getOpen_profile_id();
    void setOpen_profile_id(int open_profile_id);
}
