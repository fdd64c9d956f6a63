/*
 * Checked exception that carries a DiebetesServiceExceptionCode, so callers can branch on the code
 * instead of parsing the message text.
 */
package com.telnovan.diebetes;

/**
 * 糖+ SDK 异常，带异常码
 */
public class DiebetesPlusException extends Exception {
	private final DiebetesServiceExceptionCode exceptionCode;

	public DiebetesPlusException(DiebetesServiceExceptionCode exceptionCode, String message) {
		// The message starts with the enum constant's name, e.g. "CONNECT_FAILED: " followed by
		// the given text.
		super(exceptionCode + ": " + message);
		this.exceptionCode = exceptionCode;
	}

	public DiebetesPlusException(DiebetesServiceExceptionCode exceptionCode, String message, Throwable cause) {
		super(exceptionCode + ": " + message, cause);
		this.exceptionCode = exceptionCode;
	}

	public DiebetesServiceExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
