/*
 * A contact as an int id plus name and mobile strings; ElderContactBeanImpl parcels these three.
 */
package cn.jalvovio.lib.model;

/**
 * 老人联系人
 */
public interface ElderContactBean extends DataBean {
    int getId();
    void setId(int id);
    String getName();
    void setName(String name);
    String getMobile();
    void setMobile(String mobile);
}
