/*
 * Connection stages, declared in order from pairing to ready to measure.
 */
package com.belvetia.open.sdk.bluetooth;

/**
 * 连接状态：配对中、已配对、已连接、可以测量
 */
public enum ConnectStatus {
	STATUS_PAIRING, STATUS_PAIRED, STATUS_CONNECTED, STATUS_MEASURE_PREPARED
}
