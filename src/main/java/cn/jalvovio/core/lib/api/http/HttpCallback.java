/*
 * Callback contract for HTTP request outcomes: success delivers a result object, failure an error
 * type and text, and retry reports attempt counts.
 */
package cn.jalvovio.core.lib.api.http;

public interface HttpCallback {
	public abstract void onHttpResponseFail( int apiId, int mark, int errorType, String errorInfo, Object userData);
	public abstract void onHttpResponseSuccess( int apiId, int mark, Object result, Object userData);
	public abstract void onHttpResponseReTry(int apiId, int mark, int times, int maxTimes);
}
