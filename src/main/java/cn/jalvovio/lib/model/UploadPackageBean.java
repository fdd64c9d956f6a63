package cn.jalvovio.lib.model;

/**
 * 升级包信息
 */
public interface UploadPackageBean extends DataBean {
}
