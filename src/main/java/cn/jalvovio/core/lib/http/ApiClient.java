/*
 * Builds and sends the HTTP calls of the device-binding API; each call has a numeric tag that both
 * the failure callbacks and the task carry. Most methods follow one order: checkInit, then
 * checkRegister, then a parameter map is built. UrlBuilder turns that map into a URL or a form
 * body, headers are attached from the next requestId, and the task runs. A failed check reports to
 * the listener synchronously and sends nothing. All shared state is static: the singleton, the
 * requestId counter and the credentials read from OpenAuthConfig.
 */
package cn.jalvovio.core.lib.http;

import android.text.TextUtils;

import cn.jalvovio.core.lib.codec.Logger;
import cn.jalvovio.core.lib.config.OpenAuthConfig;
import cn.jalvovio.core.lib.api.http.HttpCallback;
import cn.jalvovio.core.lib.api.http.HttpGetTask;
import cn.jalvovio.core.lib.api.http.HttpPostTask;
import cn.jalvovio.core.lib.model.NetParameter;
import cn.jalvovio.core.lib.model.NetPostParameter;
import cn.jalvovio.core.lib.threadpool.BasePriorityTask;
import cn.jalvovio.core.lib.threadpool.ThreadPoolManager;
import cn.jalvovio.core.lib.threadpool.entity.NetThreadPool;
import cn.jalvovio.lib.listeners.MiaoCheckBindListener;
import cn.jalvovio.lib.listeners.MiaoDeviceListListener;
import cn.jalvovio.lib.listeners.MiaoDeviceTypeListener;
import cn.jalvovio.lib.listeners.MiaoUnBindAllListener;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * API接口网络客户端
 */
public class ApiClient {

	/**
	 * The simple class name serves as the log tag for every Logger.error call here.
	 */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Created on the first getInstance call and then shared. Request methods read credentials from
	 * OpenAuthConfig, not from instance fields.
	 */
	private static ApiClient instance;

	/**
	 * Shared counter: each request takes the current value and then increments it, so the first
	 * request uses 0.
	 */
	private static long requestId = 0;

	/**
	 * The instance is created on the first call; every later call returns that same object.
	 */
	public static ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();
		}
		return instance;
	}

	/**
	 * Fixed page size sent with every paged or search request.
	 */
	private final int pageSize = 20;

	/**
	 * Private, so getInstance is the only way to obtain an ApiClient.
	 */
	private ApiClient() {

	}

	/**
	 * Runs the task on the pool named NET_THREAD_POOL. sendPostWithDevice and sendPostRequest
	 * bypass this and call the task's own execute().
	 */
	protected void execute(BasePriorityTask httpTask) {
		// The pool is looked up by name on every call rather than cached, so each request goes to
		// whatever entity ThreadPoolManager holds for that name at the time.
		ThreadPoolManager.getInstance().getThreadPoolEntity(NetThreadPool.THREAD_POOL_NAME)
				.execute(httpTask);
	}

	/**
	 * Overwrites any open_id or access_token already in the map with the current OpenAuthConfig
	 * values.
	 */
	private void addAuthParams(HashMap<String, Object> params) {
		params.put("open_id", OpenAuthConfig.getId());
		params.put("access_token", OpenAuthConfig.getAccessToken());
	}

	/**
	 * 检查初始化
	 * 
	 * @param tag
	 * @param listener
	 * @return
	 */
	private boolean checkInit(int tag, HttpCallback listener, Object dataListener) {
		// The secret is logged only as a mask, or as empty when unset, so its value does not reach
		// this log line.
		Logger.error(TAG, "OpenAppId=== " + OpenAuthConfig.getAppId());
		Logger.error(TAG, "OpenSecret=== "
				+ (TextUtils.isEmpty(OpenAuthConfig.getSecret()) ? "" : "******"));
		// Both app id and app secret must be set. Otherwise the listener gets code 1001 under the
		// given tag and the request is not sent, so listener must be non-null on that path.
		if (!TextUtils.isEmpty(OpenAuthConfig.getAppId())
				&& !TextUtils.isEmpty(OpenAuthConfig.getSecret())) {
			// All status messages go through Logger.error, the success case included.
			Logger.error(TAG, "已初始化 ");
			return true;
		} else {
			// dataListener is handed back unchanged with the failure, so the caller receives the
			// same typed listener that it passed in.
			listener.onHttpResponseFail(tag, 0, 1001, "请先初始化", dataListener);
			Logger.error(TAG, "未初始化 ");
			return false;
		}
	}

	/**
	 * 检查注册
	 * 
	 * @param tag
	 * @param listener
	 * @return
	 */
	private boolean checkRegister(int tag, HttpCallback listener, Object dataListener) {
		// Requires both open id and access token. Otherwise the listener gets code 1002 and the
		// request is not sent.
		if (!TextUtils.isEmpty(OpenAuthConfig.getId())
				&& !TextUtils.isEmpty(OpenAuthConfig.getAccessToken())) {
			Logger.error(TAG, "已注册 ");
			return true;
		} else {
			// Every caller here runs this only after checkInit has passed, so a 1002 failure means
			// the app id and secret are already set.
			listener.onHttpResponseFail(tag, 0, 1002, "请先获取用户token", dataListener);
			Logger.error(TAG, "未注册 ");
			return false;
		}
	}

	/**
	 * json字符串转换
	 * 
	 * @param json
	 * @return String
	 */
	public String encodeJson(JSONObject json) {
		// Delegates entirely to UrlBuilder.sign and uses no instance state.
		return UrlBuilder.sign(json);
	}

	/**
	 * Sent with no init or register check and no auth parameters.
	 */
	public void getAccountInfo(final HttpCallback listener) {
		HashMap<String, Object> params = new HashMap<>();
		// The map stays empty, so makeUrl gets configUrl with no parameters, and tag 10001 is what
		// the listener receives back.
		HttpGetTask getTask = new HttpGetTask(10001,
				UrlBuilder.makeUrl(ApiUrls.configUrl, params), 0, listener, null,
				false);
		// Headers are set before execute, since the pool may start the task at once; requestId++
		// passes the current value, so the fourth request overall sends 3.
		getTask.setHeaders(UrlBuilder.buildCommonParams(requestId++));
		execute(getTask);
	}

	public void getUserInfo(String user_id, final HttpCallback listener) {
		// Only initialisation is checked here: there is no register check and no auth parameters
		// are added. Keep the checkInit tag equal to the task tag, as every method here does.
		if (checkInit(10002, listener, null)) {
			// The map holds only user_id; a null user_id is still stored, because HashMap accepts
			// null values.
			HashMap<String, Object> params = new HashMap<>();
			params.put("user_id", user_id);
			// user_id goes into a form body built by buildQueryString and is posted to tokenUrl,
			// not appended to a URL.
			String paramsBody = UrlBuilder.buildQueryString(params);
			HttpPostTask postTask = new HttpPostTask(10002,
					ApiUrls.tokenUrl, paramsBody, 0, listener, null, false);
			postTask.setHeaders(UrlBuilder.buildCommonParams(requestId++));
			execute(postTask);
		}
	}

	public void getDeviceTypes(final HttpCallback listener,
			MiaoDeviceTypeListener dataListener) {
		// The register check runs, but open_id and access_token are not added to this request's
		// parameters.
		if (checkInit(10003, listener, dataListener)) {
			// The checks are nested after checkInit, so at most one failure callback fires per
			// call, and 1001 takes precedence over 1002.
			if (checkRegister(10003, listener, dataListener)) {
				// The map is empty, so deviceTypeListUrl is requested with no query parameters.
				HashMap<String, Object> params = new HashMap<String, Object>();
				HttpGetTask getTask = new HttpGetTask(
						10003, UrlBuilder.makeUrl(
								ApiUrls.deviceTypeListUrl, params), 0, listener, dataListener,
						false);
				getTask.setHeaders(UrlBuilder.buildCommonParams(requestId++));
				execute(getTask);
			}
		}
	}

	public void getDevicesByType(long type_id, int page,
			final HttpCallback listener, MiaoDeviceListListener dataListener) {
		// Uses the same checks as getDeviceTypes and likewise adds no auth parameters.
		if (checkInit(10004, listener, dataListener)) {
			if (checkRegister(10004, listener, dataListener)) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("type_id", type_id);
				// page_no is the caller's page as given, with no range check, while page_size is
				// always 20.
				params.put("page_no", page);
				params.put("page_size", pageSize);
				HttpGetTask getTask = new HttpGetTask(
						10004, UrlBuilder.makeUrl(
								ApiUrls.deviceListUrl, params), 0, listener, dataListener,
						false);
				getTask.setHeaders(UrlBuilder.buildCommonParams(requestId++));
				execute(getTask);
			}
		}
	}

	public void searchDevices(long type_id, String name,
			final HttpCallback listener, MiaoDeviceListListener dataListener) {
		// No page_no is sent, only page_size.
		if (checkInit(10026, listener, dataListener)) {
			if (checkRegister(10026, listener, dataListener)) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("type_id", type_id);
				params.put("name", name);
				params.put("page_size", pageSize);
				HttpGetTask getTask = new HttpGetTask(
						10026, UrlBuilder.makeUrl(ApiUrls.deviceSearchUrl,
								params), 0, listener, dataListener, false);
				getTask.setHeaders(UrlBuilder.buildCommonParams(requestId++));
				execute(getTask);
			}
		}
	}

	public void getPage(int page, final HttpCallback listener) {
		if (checkInit(10006, listener, null)) {
			if (checkRegister(10006, listener, null)) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				// For page 1 this sends page_no=1, page_size=20 and both auth values to
				// myDeviceListUrl.
				params.put("page_no", page);
				params.put("page_size", pageSize);
				// Unlike the device-list calls, this request carries open_id and access_token.
				addAuthParams(params);
				// The result comes back under tag 10006 with no data listener, so only listener
				// hears of it.
				HttpGetTask getTask = new HttpGetTask(10006,
						UrlBuilder.makeUrl(ApiUrls.myDeviceListUrl, params), 0, listener,
						null, false);
				getTask.setHeaders(UrlBuilder.buildCommonParams(requestId++));
				execute(getTask);
			}
		}
	}

	public void checkBind(String device_sn, String device_no,
			final HttpCallback listener, MiaoCheckBindListener dataListener) {
		if (checkInit(10005, listener, dataListener)) {
			if (checkRegister(10005, listener, dataListener)) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				// device_sn goes in as given, while device_no is percent-encoded first, e.g. "AB
				// 12" becomes "AB+12".
				params.put("device_sn", device_sn);
				// device_no is URL-encoded as UTF-8. If that throws, the catch retries with the
				// platform default charset. device_no must be non-null, because both encode calls
				// fail on null.
				try {
					params.put("device_no",
							URLEncoder.encode(device_no, "UTF-8"));
				} catch (Throwable throwable) {
					throwable.printStackTrace();
					params.put("device_no", URLEncoder.encode(device_no));
				}
				addAuthParams(params);
				HttpGetTask getTask = new HttpGetTask(10005,
						UrlBuilder.makeUrl(ApiUrls.checkBindUrl, params), 0, listener,
						dataListener, false);
				getTask.setHeaders(UrlBuilder.buildCommonParams(requestId++));
				execute(getTask);
			}
		}
	}

	public void getDeviceInfo(String device_sn, String device_no,
			final HttpCallback listener) {
		if (checkInit(10007, listener, null)) {
			if (checkRegister(10007, listener, null)) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("device_sn", device_sn);
				// Uses the same device_no encoding and fallback as checkBind.
				try {
					params.put("device_no",
							URLEncoder.encode(device_no, "UTF-8"));
				} catch (Throwable throwable) {
					throwable.printStackTrace();
					params.put("device_no", URLEncoder.encode(device_no));
				}
				addAuthParams(params);
				// The whole map, auth values included, becomes the POST body for bindUrl under tag
				// 10007; nothing goes in a query string.
				String paramsBody = UrlBuilder.buildQueryString(params);
				HttpPostTask pt = new HttpPostTask(
						10007, ApiUrls.bindUrl, paramsBody, 0,
						listener, null, false);
				pt.setHeaders(UrlBuilder.buildCommonParams(requestId++));
				execute(pt);
			}
		}
	}

	public void unbindDevice(String device_sn, String device_no,
			final HttpCallback listener) {
		if (checkInit(10008, listener, null)) {
			if (checkRegister(10008, listener, null)) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("device_sn", device_sn);
				// Uses the same device_no encoding and fallback as checkBind.
				try {
					params.put("device_no",
							URLEncoder.encode(device_no, "UTF-8"));
				} catch (Throwable throwable) {
					throwable.printStackTrace();
					params.put("device_no", URLEncoder.encode(device_no));
				}
				addAuthParams(params);
				// The body has the same layout as in getDeviceInfo and is posted to unbindUrl
				// under tag 10008.
				String paramsBody = UrlBuilder.buildQueryString(params);
				HttpPostTask pt = new HttpPostTask(
						10008, ApiUrls.unbindUrl, paramsBody, 0,
						listener, null, false);
				pt.setHeaders(UrlBuilder.buildCommonParams(requestId++));
				execute(pt);
			}
		}
	}

	public void unbindAll(final HttpCallback listener,
			MiaoUnBindAllListener dataListener) {
		if (checkInit(10038, listener, dataListener)) {
			if (checkRegister(10038, listener, dataListener)) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				// The body holds only the two auth values.
				addAuthParams(params);
				String paramsBody = UrlBuilder.buildQueryString(params);
				// This task receives the data listener, whereas the bind and unbind posts above
				// pass null.
				HttpPostTask pt = new HttpPostTask(10038,
						ApiUrls.unbindAllUrl, paramsBody, 0, listener, dataListener, false);
				pt.setHeaders(UrlBuilder.buildCommonParams(requestId++));
				execute(pt);
			}
		}
	}

	/**
	 * 发送 get 请求
	 * 
	 * @param netParameter
	 */
	public void sendGetRequest(NetParameter netParameter) {
		// Check failures go to netParameter's listener under netParameter's tag.
		if (checkInit(netParameter.getTag(),
				netParameter.getOnHttpResponseListener(), netParameter.getDataListener())) {
			if (checkRegister(netParameter.getTag(),
					netParameter.getOnHttpResponseListener(), netParameter.getDataListener())) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				// device_sn and both time values are put in as netParameter returns them; only
				// device_no is encoded.
				params.put("device_sn", netParameter.getDevice_sn());
				try {
					params.put("device_no",
							URLEncoder.encode(netParameter.getDevice_no(),
									"UTF-8"));
				} catch (Throwable throwable) {
					throwable.printStackTrace();
					params.put("device_no",
							URLEncoder.encode(netParameter.getDevice_no()));
				}
				params.put("start_time", netParameter.getStart_time());
				params.put("end_time", netParameter.getEnd_time());
				// tag为10时只带鉴权参数
				if (netParameter.getTag() == 10) {
					// The device and time fields built above are discarded here, so for tag 10
					// their getters still run and must not fail.
					params = new HashMap<String, Object>();
				}
				addAuthParams(params);
				HttpGetTask getTask = new HttpGetTask(netParameter.getTag(),
						UrlBuilder.makeUrl(netParameter.getUrl(), params), 0,
						netParameter.getOnHttpResponseListener(),
						netParameter.getDataListener(), false);
				getTask.setHeaders(UrlBuilder.buildCommonParams(requestId++));
				execute(getTask);
			}
		}
	}

	/**
	 * 发送带有设备号和设备SN的get请求
	 * 
	 * @param netParameter
	 */
	public void sendGetWithDevice(NetPostParameter netParameter) {
		// A failed check returns before the caller's params map is touched, so the map is changed
		// only when a request is actually sent.
		if (checkInit(netParameter.getTag(),
				netParameter.getOnHttpResponseListener(), netParameter.getDataListener())) {
			if (checkRegister(netParameter.getTag(),
					netParameter.getOnHttpResponseListener(), netParameter.getDataListener())) {
				// Writes device_sn, device_no and the auth values into the caller's own params
				// map, so a reused NetPostParameter keeps them for later calls.
				netParameter.getParams().put("device_sn",
						netParameter.getDevice_sn());
				try {
					netParameter.getParams().put(
							"device_no",
							URLEncoder.encode(netParameter.getDevice_no(),
									"UTF-8"));
				} catch (Throwable throwable) {
					throwable.printStackTrace();
					netParameter.getParams().put("device_no",
							URLEncoder.encode(netParameter.getDevice_no()));
				}
				// This writes into the same caller map, so the current credentials replace any
				// that an earlier call left there.
				addAuthParams(netParameter.getParams());
				// makeUrl reads the caller's map, so any other entries already in it are sent as
				// well, e.g. a page_no entry appears in the query.
				HttpGetTask getTask = new HttpGetTask(netParameter.getTag(),
						UrlBuilder.makeUrl(netParameter.getUrl(),
								netParameter.getParams()), 0,
						netParameter.getOnHttpResponseListener(),
						netParameter.getDataListener(), false);
				getTask.setHeaders(UrlBuilder.buildCommonParams(requestId++));
				execute(getTask);
			}
		}
	}

	/**
	 * 发送带有设备号和设备SN的post请求
	 * 
	 * @param netParameter
	 */
	public void sendPostWithDevice(NetPostParameter netParameter) {
		// The checks and map handling are the same as in sendGetWithDevice; only the transport
		// differs.
		if (checkInit(netParameter.getTag(),
				netParameter.getOnHttpResponseListener(), netParameter.getDataListener())) {
			if (checkRegister(netParameter.getTag(),
					netParameter.getOnHttpResponseListener(), netParameter.getDataListener())) {
				// As in sendGetWithDevice, the caller's params map is modified in place.
				netParameter.getParams().put("device_sn",
						netParameter.getDevice_sn());
				try {
					netParameter.getParams().put(
							"device_no",
							URLEncoder.encode(netParameter.getDevice_no(),
									"UTF-8"));
				} catch (Throwable throwable) {
					throwable.printStackTrace();
					netParameter.getParams().put("device_no",
							URLEncoder.encode(netParameter.getDevice_no()));
				}
				addAuthParams(netParameter.getParams());
				// The body comes from the same modified map, so it holds device_sn, device_no,
				// open_id, access_token and any entries the caller added before.
				String paramsBody = UrlBuilder.buildQueryString(netParameter
						.getParams());
				// Runs through the task's own execute() instead of the net pool, with the last
				// flag true. setHeaders returns the task, so the call chains.
				new HttpPostTask(netParameter.getTag(), netParameter.getUrl(),
						paramsBody, 0,
						netParameter.getOnHttpResponseListener(),
						netParameter.getDataListener(), true).setHeaders(
						UrlBuilder.buildCommonParams(requestId++)).execute();
			}
		}
	}

	/**
	 * 发送普通Post请求
	 * 
	 * @param netPostParameter
	 */
	public void sendPostRequest(NetPostParameter netPostParameter) {
		if (checkInit(netPostParameter.getTag(),
				netPostParameter.getOnHttpResponseListener(), netPostParameter.getDataListener())) {
			if (checkRegister(netPostParameter.getTag(),
					netPostParameter.getOnHttpResponseListener(), netPostParameter.getDataListener())) {
				// Only the auth values are added to the caller's map; no device fields are sent.
				addAuthParams(netPostParameter.getParams());
				// The form body is every caller entry plus open_id and access_token, e.g. a map
				// with only a=1 gives a body with a, open_id and access_token.
				String paramsBody = UrlBuilder.buildQueryString(netPostParameter
						.getParams());
				// Uses the same direct execute() path as sendPostWithDevice.
				new HttpPostTask(netPostParameter.getTag(),
						netPostParameter.getUrl(), paramsBody, 0,
						netPostParameter.getOnHttpResponseListener(), null,
						true).setHeaders(UrlBuilder.buildCommonParams(requestId++))
						.execute();
			}
		}
	}
}
