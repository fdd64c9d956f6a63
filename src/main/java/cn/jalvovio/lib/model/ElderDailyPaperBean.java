/*
 * One day's summary as seven settable integers: liveness, point_today, sit_long, sleep_time,
 * step_freq, step_sum and valid_wear.
 */
package cn.jalvovio.lib.model;

/**
 * 老人日报
 */
public interface ElderDailyPaperBean extends DataBean {
    int getLiveness();
    void setLiveness(int liveness);
    int getPoint_today();
    void setPoint_today(int point_today);
    int getSit_long();
    void setSit_long(int sit_long);
    int getSleep_time();
    void setSleep_time(int sleep_time);
    int getStep_freq();
    void setStep_freq(int step_freq);
    int getStep_sum();
    void setStep_sum(int step_sum);
    int getValid_wear();
    void setValid_wear(int valid_wear);
}
