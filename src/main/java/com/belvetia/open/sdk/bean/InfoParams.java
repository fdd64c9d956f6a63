/*
 * Carries the app package name and platform; only setters exist, because Gson reads the private
 * fields directly.
 */
package com.belvetia.open.sdk.bean;

/**
 * checkAppkey 请求的 params 部分，字段名即 Gson 输出的 JSON 键
 */
public class InfoParams {
	private String app_pack_name;
	private String platform;

	public void setApp_pack_name(String app_pack_name) {
		this.app_pack_name = app_pack_name;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}
}
