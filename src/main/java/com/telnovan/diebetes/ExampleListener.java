/*
 * Sample Listener that ignores the previous status and logs each update as phase and
 * current/total, e.g. "READING 2/3".
 */
package com.telnovan.diebetes;

import android.util.Log;

/**
 * 示例进度回调：把每次进度写到日志
 */
public class ExampleListener implements Listener {

	@Override
	public void onProgress(Status previous, Status current) {
		Log.i("ExampleListener", current.getDiebetesPlusStatus() + " " + current.getCurrent() + "/" + current.getTotal());
	}
}
