/*
 * Immutable holder of a failure code and text that is passed to callbacks; it does not extend
 * Throwable, so it cannot be thrown or caught. toString uses the runtime class's simple name, so
 * subclasses print under their own name.
 */
package cn.jalvovio.core.lib.bluetooth.exception;

/**
 * 蓝牙操作失败的描述（不抛出，只作为回调参数）。code is the GATT status where there is one.
 */
public class BleException {
    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", description='" + description + "'}";
    }
}
