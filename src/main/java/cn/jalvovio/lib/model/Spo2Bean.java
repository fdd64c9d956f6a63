/*
 * Adds blood_oxygen to HeartBean, so every oxygen reading also carries the heart fields.
 */
package cn.jalvovio.lib.model;

/**
 * 血氧数据（含心率）
 */
public interface Spo2Bean extends HeartBean {
    int getBlood_oxygen();
    void setBlood_oxygen(int blood_oxygen);
}
