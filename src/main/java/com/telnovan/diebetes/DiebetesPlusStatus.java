/*
 * Phases passed in Status to Listener.onProgress during one reading.
 */
package com.telnovan.diebetes;

/**
 * 读取进度状态：READING 每收到一条记录，READING_FINISHED 收完全部记录，DONE readData 返回前
 */
public enum DiebetesPlusStatus {
	READING, READING_FINISHED, DONE
}
