/*
 * Wraps android.util.Log so debug, info and error messages are written only while
 * MiaoCoreApplication.isReal is false; otherwise every call does nothing.
 */
package cn.jalvovio.core.lib.codec;

import android.util.Log;

import cn.jalvovio.core.lib.MiaoCoreApplication;

public class Logger {

	public static void debug(String tag, String msg){
		if(!MiaoCoreApplication.isReal){
			Log.d(tag, msg);
		}
	}
	
	public static void info(String tag, String msg){
		if(!MiaoCoreApplication.isReal){
			Log.i(tag, msg);
		}
	}
	
	
	public static void error(String tag, String msg){
		if(!MiaoCoreApplication.isReal){
			Log.e(tag, msg);
		}
	}
}
