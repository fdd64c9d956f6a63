/*
 * Wraps android.util.Log with a global on/off switch and a changeable default tag. Every public
 * logging method returns Log's result when it prints and -1 when it skips, either because isPrint
 * is false or because msg is null in the overloads that check it. Object-taking overloads use the
 * runtime class's simple name as the tag, and varargs overloads join their arguments into one
 * message through getLogMessage.
 */
package cn.jalvovio.core.lib.bluetooth.log;

import android.util.Log;

/**
 * 日志工具类
 */
public final class BleLog {

	/**
	 * Global switch read by every logging method; setting it false makes them all return -1
	 * without calling Log.
	 */
	public static boolean isPrint = true;

	/**
	 * Used only by the i overloads that take no tag, and setTag replaces it.
	 */
	private static String defaultTag = "Log";

	private BleLog() {
	}

	/** 打印Debug日志 */
	public static int d(Object clazz, String msg) {
		// The tag is the simple class name of clazz, so passing this gives the caller's name.
		// Unlike the String-tag overloads, msg is not checked for null, and a null clazz throws
		// NullPointerException.
		return isPrint ? Log.d(clazz.getClass().getSimpleName(), msg) : -1;
	}

	/** 打印Debug日志 */
	public static int d(String tag, String msg) {
		return isPrint && msg != null ? Log.d(tag, msg) : -1;
	}

	/** 打印Debug日志 */
	public static int d(String tag, String msg, Throwable throwable) {
		return isPrint && msg != null ? Log.d(tag, msg, throwable) : -1;
	}

	/** 打印Debug日志 */
	public static int d(String tag, Object... object) {
		// Parts are concatenated with no separator, and there is no null check here, so an empty
		// or all-null argument list logs an empty message.
		return isPrint ? Log.d(tag, getLogMessage(object)) : -1;
	}

	/** 打印Error日志 */
	public static int e(Object clazz, String msg) {
		return isPrint ? Log.e(clazz.getClass().getSimpleName(), msg) : -1;
	}

	/** 打印Error日志 */
	public static int e(String tag, String msg) {
		return isPrint && msg != null ? Log.e(tag, msg) : -1;
	}

	/** 打印Error日志 */
	public static int e(String tag, String msg, Throwable throwable) {
		return isPrint && msg != null ? Log.e(tag, msg, throwable) : -1;
	}

	/** 打印Error日志 */
	public static int e(String tag, Object... object) {
		return isPrint ? Log.e(tag, getLogMessage(object)) : -1;
	}

	/** 获取日志信息 */
	private static String getLogMessage(Object... object) {
		String message = "";
		// Null entries are skipped, and a null or empty array gives the empty string; for example
		// ("id=", 5, null) gives "id=5".
		if (object != null && object.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (Object o : object) {
				if (o != null) {
					sb.append(o.toString());
				}
			}
			message = sb.toString();
		}
		return message;
	}

	/** 打印Info日志 */
	public static int i(Object clazz) {
		// Logs clazz.toString() under the default tag, and a null object is skipped instead of
		// printed.
		return isPrint && clazz != null ? Log.i(defaultTag, clazz.toString())
				: -1;
	}

	/** 打印Info日志 */
	public static int i(Object clazz, String msg) {
		return isPrint ? Log.i(clazz.getClass().getSimpleName(), msg) : -1;
	}

	/** 打印Info日志 */
	public static int i(String msg) {
		return isPrint && msg != null ? Log.i(defaultTag, msg) : -1;
	}

	/** 打印Info日志 */
	public static int i(String tag, String msg) {
		return isPrint && msg != null ? Log.i(tag, msg) : -1;
	}

	/** 打印Info日志 */
	public static int i(String tag, String msg, Throwable throwable) {
		return isPrint && msg != null ? Log.i(tag, msg, throwable) : -1;
	}

	/** 打印Info日志 */
	public static int i(String tag, Object... object) {
		return isPrint ? Log.i(tag, getLogMessage(object)) : -1;
	}

	/**
	 * 设置默认TAG
	 */
	public static void setTag(String tag) {
		// Affects only later calls of the default-tag i overloads, and a null tag is passed on to
		// Log unchanged.
		defaultTag = tag;
	}

	/** 打印Verbose日志 */
	public static int v(Object clazz, String msg) {
		return isPrint ? Log.v(clazz.getClass().getSimpleName(), msg) : -1;
	}

	/** 打印Verbose日志 */
	public static int v(String tag, String msg) {
		return isPrint && msg != null ? Log.v(tag, msg) : -1;
	}

	/** 打印Verbose日志 */
	public static int v(String tag, String msg, Throwable throwable) {
		return isPrint && msg != null ? Log.v(tag, msg, throwable) : -1;
	}

	/** 打印Verbose日志 */
	public static int v(String tag, Object... object) {
		return isPrint ? Log.v(tag, getLogMessage(object)) : -1;
	}

	/** 打印Warn日志 */
	public static int w(Object clazz, String msg) {
		return isPrint ? Log.w(clazz.getClass().getSimpleName(), msg) : -1;
	}

	/** 打印Warn日志 */
	public static int w(String tag, String msg) {
		return isPrint && msg != null ? Log.w(tag, msg) : -1;
	}

	/** 打印Warn日志 */
	public static int w(String tag, String msg, Throwable throwable) {
		return isPrint && msg != null ? Log.w(tag, msg, throwable) : -1;
	}

	/** 打印Warn日志 */
	public static int w(String tag, Object... object) {
		return isPrint ? Log.w(tag, getLogMessage(object)) : -1;
	}

}
