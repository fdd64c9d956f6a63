/*
 * Mutable page of devices returned by fetchDeviceList and fetchSearchDevice. page_no, total and
 * total_page let a caller decide whether to request another page.
 */
package cn.jalvovio.lib.model;

import java.util.ArrayList;

/**
 * 分页设备列表，data 为 DeviceBean 列表
 */
public interface DeviceListBean extends DataBean {
    ArrayList getData();
    void setData(ArrayList data);
    int getPage_no();
    void setPage_no(int page_no);
    int getPage_size();
    void setPage_size(int page_size);
    int getTotal();
    void setTotal(int total);
    int getTotal_page();
    void setTotal_page(int total_page);
}
