/*
 * Collects mixed measurements into one result, with an add method and a matching list getter for
 * each of eight kinds.
 */
package cn.jalvovio.lib.model;

import java.util.ArrayList;

/**
 * 全部数据查询结果，每种数据一个列表
 */
public interface AllDeviceDataBean extends DataBean {
    void init();
    void addBlood_glcose(BloodGlucoseBean blood_glcoseBean);
    void addBlood_press(BloodPressureBean blood_pressBean);
    void addHeart(HeartBean heartBean);
    void addSleep(SleepBean sleepBean);
    void addSlimming(SlimmingBean slimmingBean);
    /**
     * Spo2Bean extends HeartBean, so a Spo2Bean also fits addHeart; choose the method by the kind
     * intended.
     */
    void addSpo2(Spo2Bean spo2Bean);
    void addSport(SportBean sportBean);
    void addTtemperatureBean(TemperatureBean temperatureBean);
    ArrayList<BloodGlucoseBean> getBlood_glcoseList();
    ArrayList<BloodPressureBean> getBlood_pressList();
    ArrayList<HeartBean> getHeartList();
    ArrayList<SleepBean> getSleepList();
    ArrayList<SlimmingBean> getSlimmingList();
    ArrayList<Spo2Bean> getSpo2List();
    ArrayList<SportBean> getSportList();
    ArrayList<TemperatureBean> getTemperatureList();
}
