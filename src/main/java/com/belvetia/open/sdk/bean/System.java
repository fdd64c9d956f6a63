/*
 * Holds the key, sign and time of a request; inside this package the simple name System refers to
 * this class rather than java.lang.System.
 */
package com.belvetia.open.sdk.bean;

/**
 * checkAppkey 请求的 system 部分（应用 key、签名、Unix 秒），字段名即 JSON 键
 */
public class System {
	private String key;
	private String sign;
	private long time;

	public void setKey(String key) {
		this.key = key;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
