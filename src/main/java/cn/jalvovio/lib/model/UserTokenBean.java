/*
 * Read-only token result: access_token, open_id and expires_time.
 */
package cn.jalvovio.lib.model;

/**
 * 用户 token
 */
public interface UserTokenBean extends DataBean {
    String getAccess_token();
    String getOpen_id();
    long getExpires_time();
}
