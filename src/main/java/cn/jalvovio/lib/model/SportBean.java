/*
 * Read-only daily activity: steps, calories and distance, with time, device and source fields.
 */
package cn.jalvovio.lib.model;

/**
 * 运动数据，date_time 为日期 yyyy-MM-dd
 */
public interface SportBean extends DataBean {
    String getDate_time();
    int getSteps();
    double getCalories();
    double getDistance();
    long getMeasure_time();
    int getOpen_profile_id();
    String getDevice_sn();
    String getDevice_no();
    String getData_source();
}
