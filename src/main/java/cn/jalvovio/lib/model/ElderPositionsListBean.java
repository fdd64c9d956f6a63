/*
 * Holds positions in a raw ArrayList, so callers cast each element to ElderPositionBean.
 */
package cn.jalvovio.lib.model;

import java.util.ArrayList;

/**
 * 老人位置列表，元素为 ElderPositionBean
 */
public interface ElderPositionsListBean extends DataBean {
    ArrayList getElderPositionBeanArrayList();
    void setElderPositionBeanArrayList(ArrayList elderPositionBeanArrayList);
}
