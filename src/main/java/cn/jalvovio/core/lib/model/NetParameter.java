/*
 * Collects the settings for one network request behind plain getters and setters: a tag, a URL,
 * device identifiers, a start and end time, an HttpCallback and three listener objects. Nothing is
 * checked or given a default, so unset numbers read as 0 and unset references read as null. A
 * caller reading any listener must therefore handle null.
 */
package cn.jalvovio.core.lib.model;

import cn.jalvovio.core.lib.api.http.HttpCallback;
import cn.jalvovio.lib.listeners.MiaoElderDataLinstener;
import cn.jalvovio.lib.listeners.MiaoElderLinstener;
import cn.jalvovio.lib.listeners.MiaoQueryApiDataListener;

public class NetParameter {
    /**
     * 请求的标记
     */

    private int tag;
    /**
     * 网络请求的http接口
     */
    private String url;

    /**
     * app里的设备唯一标识
     */
    private String device_no;

    /**
     * 老人穿戴的设备的唯一标识
     */
    private String device_sn;

    /**
     * 查询资料的开始时间
     */
    private long start_time;

    /**
     * 查询资料的结束时间
     */
    private long end_time;

    /**
     * Stored as given; this holder never calls the callback itself.
     */
    private HttpCallback onHttpResponseListener;
    /**
     * 不同请求需要用到的listener
     */
    private MiaoElderLinstener elderLinstener;
    /**
     * Each listener field is independent, so any mix of them may be set and the others stay null.
     */
    private MiaoElderDataLinstener elderDataLinstener;

    private MiaoQueryApiDataListener dataListener;


    public MiaoQueryApiDataListener getDataListener() {
        return dataListener;
    }

    /**
     * This setter fills dataListener, the same field that getDataListener returns.
     */
    public void setDataLuistener(MiaoQueryApiDataListener dataLuistener) {
        this.dataListener = dataLuistener;
    }

    public String getDevice_no() {
        return device_no;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public MiaoElderDataLinstener getElderDataLinstener() {
        return elderDataLinstener;
    }

    public MiaoElderLinstener getElderLinstener() {
        return elderLinstener;
    }

    public long getEnd_time() {
        return end_time;
    }

    public long getStart_time() {
        return start_time;
    }

    public HttpCallback getOnHttpResponseListener() {
        return onHttpResponseListener;
    }

    public int getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }

    public void setDevice_no(String device_no) {
        this.device_no = device_no;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    public void setElderDataLinstener(MiaoElderDataLinstener elderDataLinstener) {
        this.elderDataLinstener = elderDataLinstener;
    }

    public void setElderLinstener(MiaoElderLinstener elderLinstener) {
        this.elderLinstener = elderLinstener;
    }

    /**
     * No check ties end_time to start_time, so a start of 2000 with an end of 1000 is kept as
     * given.
     */
    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public void setOnHttpResponseListener(HttpCallback onHttpResponseListener) {
        this.onHttpResponseListener = onHttpResponseListener;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
