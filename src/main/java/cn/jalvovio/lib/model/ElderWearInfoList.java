/*
 * Raw ArrayList of wear intervals; cast each element to ElderWearInfo.
 */
package cn.jalvovio.lib.model;

import java.util.ArrayList;

/**
 * 佩戴信息列表，元素为 ElderWearInfo
 */
public interface ElderWearInfoList extends DataBean {
    ArrayList getData();
    void setData(ArrayList data);
}
