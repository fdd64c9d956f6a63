/*
 * Read-only view of one bound device. It gives the sn and number pair, connection and link types,
 * timestamps and a device id. getFunction_info is a raw ArrayList, so callers cast each element.
 */
package cn.jalvovio.lib.model;

import java.util.ArrayList;

/**
 * 用户已绑定的设备
 */
public interface BindDeviceBean extends DataBean {
    int getId();
    String getDevice_sn();
    String getDevice_no();
    String getDevice_name();
    String getConnect_name();
    int getConnect_type();
    int getLink_type();
    int getType_id();
    String getLogo();
    ArrayList getFunction_info();
    long getCreate_time();
    long getUpdate_time();
    String getTips();
    long getCurrent_time();
    long getValidity_date_sim();
    int getPlat();
    String getDevcieId();
}
