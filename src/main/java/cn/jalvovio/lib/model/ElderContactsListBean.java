/*
 * Wraps contacts in a raw ArrayList; callers cast elements back to ElderContactBean.
 */
package cn.jalvovio.lib.model;

import java.util.ArrayList;

/**
 * 老人联系人列表，元素为 ElderContactBean
 */
public interface ElderContactsListBean extends DataBean {
    ArrayList getElderContactsBeen();
    void setElderContactsBeen(ArrayList elderContactsBeen);
}
