/*
 * One page of bound devices; data is a raw ArrayList, so callers cast each element.
 */
package cn.jalvovio.lib.model;

import java.util.ArrayList;

/**
 * 分页的已绑定设备列表，data 为 BindDeviceBean 列表
 */
public interface BindDeviceListBean extends DataBean {
    ArrayList getData();
    int getPage_no();
    int getPage_size();
    int getTotal();
    int getTotal_page();
}
