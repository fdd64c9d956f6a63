/*
 * One alert: its time, its kind as a string, its location as coordinates plus a position text, a
 * name and an integer status, all settable.
 */
package cn.jalvovio.lib.model;

/**
 * 老人告警消息
 */
public interface ElderAlertBean extends DataBean {
    long getAlert_time();
    void setAlert_time(long alert_time);
    String getAlert_type();
    void setAlert_type(String alert_type);
    double getLatitude();
    void setLatitude(double latitude);
    double getLongitude();
    void setLongitude(double longitude);
    String getName();
    void setName(String name);
    String getPosition();
    void setPosition(String position);
    int getStatus();
    void setStatus(int status);
}
