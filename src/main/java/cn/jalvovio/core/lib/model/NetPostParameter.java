/*
 * Holds the pieces of one POST request: a tag, a URL, a map of body parameters, an HttpCallback, a
 * listener kept as Object, and device identifiers. Values are kept by reference with no checks, so
 * unset fields read as 0 or null.
 */
package cn.jalvovio.core.lib.model;

import cn.jalvovio.core.lib.api.http.HttpCallback;

import java.util.HashMap;

public class NetPostParameter {
    /**
     *  请求的标记
     */
    private int tag;
    /**
     * post请求接口需要的参数
     */
    private HashMap<String, Object> params;
    /**
     * post请求的URL
     */
    private String url;
    /**
     * http请求的回调函数 用于获取请求结果
     */
    private HttpCallback onHttpResponseListener;
    /**
     * 用于获取解析过的数据
     */
    private Object dataListener;
    /**
     * 穿戴的设备号或者app的设备号
     */
    private String device_no;

    private String device_sn;

    public String getDevice_no() {
        return device_no;
    }

    public void setDevice_no(String device_no) {
        this.device_no = device_no;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    /**
     * Returned as Object, so the caller casts it back to whatever listener type it set.
     */
    public Object getDataListener() {
        return dataListener;
    }

    public HashMap<String, Object> getParams() {
        return params;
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

    public void setDataListener(Object dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * The map is stored, not copied, so entries put into it after this call still show up through
     * getParams.
     */
    public void setParams(HashMap<String, Object> params) {
        this.params = params;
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
