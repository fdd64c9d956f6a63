/*
 * Progress callback, called from the GATT notification handler for each record and at the end.
 */
package com.telnovan.diebetes;

/**
 * 读取进度回调，previous 为上一次进度（第一次为 null）
 */
public interface Listener {
	void onProgress(Status previous, Status current);
}
