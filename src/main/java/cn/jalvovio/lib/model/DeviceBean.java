/*
 * Mutable description of a listed device, as delivered inside device list pages. It covers name,
 * sn, description and link URL fields, connection and link types, the function list, bind count
 * and flags, and sort order. Every field has a setter except getDevcieId, which is read-only.
 * getFunction_info is a raw ArrayList, so elements must be cast by the caller.
 */
package cn.jalvovio.lib.model;

import java.util.ArrayList;

/**
 * 设备信息；getDevcieId() 为扫描、连接时使用的设备标识
 */
public interface DeviceBean extends DataBean {
    int getBindnum();
    void setBindnum(int bindnum);
    String getConnect_name();
    void setConnect_name(String connect_name);
    int getConnect_type();
    void setConnect_type(int connect_type);
    String getDes_url();
    void setDes_url(String des_url);
    String getDevice_des();
    void setDevice_des(String device_des);
    String getDevice_name();
    void setDevice_name(String device_name);
    String getDevice_sn();
    void setDevice_sn(String device_sn);
    ArrayList getFunction_info();
    void setFunction_info(ArrayList function_info);
    int getIsbind();
    void setIsbind(int isbind);
    int getIshot();
    void setIshot(int ishot);
    int getLink_type();
    void setLink_type(int link_type);
    String getLogo();
    void setLogo(String logo);
    int getSort_no();
    void setSort_no(int sort_no);
    String getDevcieId();
}
