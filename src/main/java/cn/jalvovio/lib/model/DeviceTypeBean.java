/*
 * Mutable device type with an int id, type name, description, logo and sort order.
 */
package cn.jalvovio.lib.model;

/**
 * 设备类型
 */
public interface DeviceTypeBean extends DataBean {
    int getId();
    void setId(int id);
    String getLogo();
    void setLogo(String logo);
    int getSort_no();
    void setSort_no(int sort_no);
    String getType_desc();
    void setType_desc(String type_desc);
    String getType_name();
    void setType_name(String type_name);
}
