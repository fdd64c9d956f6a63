/*
 * Pairs a function's integer id with its name, both settable.
 */
package cn.jalvovio.lib.model;

/**
 * 设备功能
 */
public interface FunctionInfoBean extends DataBean {
    int getFunctional_id();
    void setFunctional_id(int functional_id);
    String getFunctional_name();
    void setFunctional_name(String functional_name);
}
