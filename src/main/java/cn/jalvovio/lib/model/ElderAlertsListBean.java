/*
 * Wraps alerts in a raw ArrayList, so callers cast each element.
 */
package cn.jalvovio.lib.model;

import java.util.ArrayList;

/**
 * 老人告警列表，元素为 ElderAlertBean
 */
public interface ElderAlertsListBean extends DataBean {
    ArrayList getElderAlertBeanArrayList();
    void setElderAlertBeanArrayList(ArrayList elderAlertBeanArrayList);
}
