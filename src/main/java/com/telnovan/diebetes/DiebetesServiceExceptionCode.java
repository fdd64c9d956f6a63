/*
 * Error codes of DiebetesPlusException; DiebetesPlusService itself uses BLUETOOTH_UNAVAILABLE,
 * CONNECT_FAILED and READ_ERROR.
 */
package com.telnovan.diebetes;

/**
 * 糖+ SDK 异常码
 */
public enum DiebetesServiceExceptionCode {
	BLUETOOTH_UNAVAILABLE, CONNECT_FAILED, READ_ERROR, IS_ALREADY_READING, READ_DATA_TOO_LONG,
	READING_INTERUPTTED, UNEXPECTED_EXCEPTION
}
