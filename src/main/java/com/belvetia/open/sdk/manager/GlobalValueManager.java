/*
 * Stores one string flag in private SharedPreferences through a lazily created, process-wide
 * instance. Every call takes a Context because the instance keeps none.
 */
package com.belvetia.open.sdk.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存 app key 校验结果的标志（SharedPreferences），未保存时为 ""
 */
public class GlobalValueManager {
	private static final String PREFS_NAME = "mhealth_global_value";
	private static final String KEY_VERIFIED = "appkey_verified";
	private static GlobalValueManager instance = null;

	public synchronized static GlobalValueManager getInstance(Context context) {
		if (instance == null) {
			instance = new GlobalValueManager();
		}
		return instance;
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getString(Context context) {
		return prefs(context).getString(KEY_VERIFIED, "");
	}

	public void setString(Context context, String value) {
		// apply writes to disk asynchronously. A read straight afterwards sees the new value from
		// memory, but a process crash before the write can lose it.
		prefs(context).edit().putString(KEY_VERIFIED, value).apply();
	}
}
