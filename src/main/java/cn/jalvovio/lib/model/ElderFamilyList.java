/*
 * Raw ArrayList of reminders; cast each element to ElderFamilyBean.
 */
package cn.jalvovio.lib.model;

import java.util.ArrayList;

/**
 * 家人提醒列表，元素为 ElderFamilyBean
 */
public interface ElderFamilyList extends DataBean {
    ArrayList getData();
    void setData(ArrayList data);
}
