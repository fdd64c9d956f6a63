/*
 * One location fix with coordinates, accuracy and coordinate_system, a position text, a state
 * string and position_time, all settable.
 */
package cn.jalvovio.lib.model;

/**
 * 老人位置
 */
public interface ElderPositionBean extends DataBean {
    int getAccuracy();
    void setAccuracy(int accuracy);
    int getCoordinate_system();
    void setCoordinate_system(int coordinate_system);
    double getLatitude();
    void setLatitude(double latitude);
    double getLongitude();
    void setLongitude(double longitude);
    String getPosition();
    void setPosition(String position);
    long getPosition_time();
    void setPosition_time(long position_time);
    String getState();
    void setState(String state);
}
