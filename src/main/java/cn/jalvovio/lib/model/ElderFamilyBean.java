/*
 * One family reminder whose fields match the arguments of addFamilyReminder, plus an int id.
 */
package cn.jalvovio.lib.model;

/**
 * 家人提醒
 */
public interface ElderFamilyBean extends DataBean {
    String getContent();
    void setContent(String content);
    int getId();
    void setId(int id);
    int getRemind_type();
    void setRemind_type(int remind_type);
    int getRepeat_type();
    void setRepeat_type(int repeat_type);
    String getStart_at();
    void setStart_at(String start_at);
    String getStart_time();
    void setStart_time(String start_time);
}
