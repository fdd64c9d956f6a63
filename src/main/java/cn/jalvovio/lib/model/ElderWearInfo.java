/*
 * One wear interval from start_time to end_time, with wear and behavior states as strings, plus
 * position and remark, all settable.
 */
package cn.jalvovio.lib.model;

/**
 * 佩戴信息
 */
public interface ElderWearInfo extends DataBean {
    String getBehavior_state();
    void setBehavior_state(String behavior_state);
    long getEnd_time();
    void setEnd_time(long end_time);
    String getPosition();
    void setPosition(String position);
    String getRemark();
    void setRemark(String remark);
    long getStart_time();
    void setStart_time(long start_time);
    String getWear_state();
    void setWear_state(String wear_state);
}
