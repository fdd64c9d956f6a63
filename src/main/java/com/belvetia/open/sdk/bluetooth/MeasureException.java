/*
 * Checked exception whose message is the ExceptionType's toString and whose type stays readable
 * through getType.
 */
package com.belvetia.open.sdk.bluetooth;

/**
 * 连接或测量异常，携带异常类型
 */
public class MeasureException extends Exception {
	private final ExceptionType type;

	public MeasureException(ExceptionType type) {
		super(type.toString());
		this.type = type;
	}

	public ExceptionType getType() {
		return type;
	}
}
