/*
 * Top-level request object assembled through setters. params and system nest as JSON objects, and
 * Gson's default settings omit any field left null.
 */
package com.belvetia.open.sdk.bean;

/**
 * checkAppkey 请求体，由 Gson 序列化为 {"id","method","params","system"}
 */
public class RegisterInfo {
	private String id;
	private String method;
	private InfoParams params;
	private System system;

	public void setId(String id) {
		this.id = id;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setParams(InfoParams params) {
		this.params = params;
	}

	public void setSystem(System system) {
		this.system = system;
	}
}
