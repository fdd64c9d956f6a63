/*
 * Holds one parsed meter record; both fields are final and are set only in the constructor, so a
 * record never changes after it is built.
 */
package com.telnovan.diebetes;

import java.util.Date;

/**
 * 一条血糖记录：value 单位为 0.01 mmol/L（735 即 7.35），time 为测量时间
 */
public class DiebetesPlusData {
	/**
	 * The int argument is autoboxed here, so this is never null for an object made through the
	 * constructor.
	 */
	private final Integer value;
	private final Date time;

	public DiebetesPlusData(int value, Date time) {
		this.value = value;
		this.time = time;
	}

	public Integer getValue() {
		return value;
	}

	public Date getTime() {
		return time;
	}
}
