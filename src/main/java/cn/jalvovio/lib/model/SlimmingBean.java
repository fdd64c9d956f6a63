/*
 * One body composition weighing. It holds floats for bmi, bone_mass, fat_ratio, metabolism,
 * moisture and muscle, a double weight, and integers fat_scale and operationType. Time, device,
 * source and profile fields complete it. Every value has a setter, so an implementation can be
 * filled one field at a time.
 */
package cn.jalvovio.lib.model;

/**
 * 体脂秤数据
 */
public interface SlimmingBean extends DataBean {
    float getBmi();
    void setBmi(float bmi);
    float getBone_mass();
    void setBone_mass(float bone_mass);
    String getData_source();
    void setData_source(String data_source);
    String getDevice_no();
    void setDevice_no(String device_no);
    String getDevice_sn();
    void setDevice_sn(String device_sn);
    float getFat_ratio();
    void setFat_ratio(float fat_ratio);
    int getFat_scale();
    void setFat_scale(int fat_scale);
    long getMeasure_time();
    void setMeasure_time(long measure_time);
    float getMetabolism();
    void setMetabolism(float metabolism);
    float getMoisture();
    void setMoisture(float moisture);
    float getMuscle();
    void setMuscle(float muscle);
    int getOpen_profile_id();
    void setOpen_profile_id(int open_profile_id);
    int getOperationType();
    void setOperationType(int operationType);
    double getWeight();
    void setWeight(double weight);
}
