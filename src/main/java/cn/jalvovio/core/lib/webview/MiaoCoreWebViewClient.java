/*
 * Wraps another WebViewClient and reads each finished URL to report a device-binding outcome, then
 * forwards each callback to the wrapped client. The outcome codes are 1 for success, -1 for a
 * "/fail" page and -2 for a load error. Each outcome goes to up to two optional listeners: the
 * older one gets only the code, and the newer one also gets the device number.
 */
package cn.jalvovio.core.lib.webview;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jalvovio.core.lib.codec.Logger;
import cn.jalvovio.lib.MiaoWebViewClient;
import cn.jalvovio.lib.listeners.WebBindResultListener;
import cn.jalvovio.lib.listeners.WebBindResultNewListener;

import java.util.Date;

/**
 * Web的一些内嵌方法实现，
 * 用来确定是否完成 是否绑定设备成功 ,错误
 *
 */
public class MiaoCoreWebViewClient extends MiaoWebViewClient {

	/**
	 * The wrapped client must not be null, because every override calls it without a check. The
	 * null field initializer below runs before this body, so the passed client is the one kept.
	 */
	public MiaoCoreWebViewClient(WebViewClient webViewClient) {
		this.webViewClient = webViewClient;
	}

	private  final String TAG = getClass().getSimpleName();
	private  WebViewClient webViewClient = null;

	private WebBindResultListener mBindResultListener; //绑定设备接口

	private WebBindResultNewListener mBindResultNewListener;

	public void setWebBindResultListener(WebBindResultListener listener) {
		mBindResultListener = listener;
	}

	public void setWebBindResultNewListener(WebBindResultNewListener listener){
		mBindResultNewListener = listener;
	}

	/**
	 * Holds the last outcome reported. It starts at -1 before any page has finished.
	 */
	private int bindResult = -1;

	/**
	 * Both overloads skip silently when their listener is unset, so either listener can be left
	 * out.
	 */
	private void setBindResponse(int result) {
		if (mBindResultListener != null) {
			mBindResultListener.setBindResult(result);
		}
	}
	private void setBindResponse(int result,String bindDeviceNo) {
		if (mBindResultNewListener != null) {
			mBindResultNewListener.setBindResult(result,bindDeviceNo);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Logger.error("test","url finish =====" + url + "  time: " + new Date());
		String deviceNo = null;
		//判断设备是否绑定成功，核对URL，如果跳转到Success的URL即表示绑定成功，如果跳转到Fail页面则表示绑定失败
		if (url.contains("/success")) {
			// This script works only if the page exposes an object named local_obj with a
			// showSource method. It passes the page HTML to that method.
			view.loadUrl("javascript:window.local_obj.showSource('<head>'+"
					+ "document.getElementsByTagName('html')[0].innerHTML+'</head>');");  //当页面加载完成后获取源码
			// The older listener hears of success before the device number is parsed.
			bindResult = 1;
			setBindResponse(bindResult);
			if(url.contains("device_no=")){
				// Example: for "…/success?device_no=A12&x=1", sub is "device_no=A12&x=1", endIndex
				// is 13, which is greater than 10, so deviceNo is "A12". If device_no is the last
				// parameter, the value runs to the end. If the value is empty, deviceNo stays null.
				int index = url.indexOf("device_no=");
				String sub = url.substring(index);
				int endIndex = sub.indexOf("&");
				if (endIndex < 0) endIndex = sub.length();
				if(endIndex > "device_no=".length()){
					deviceNo = sub.substring("device_no=".length(),endIndex);
				}
			}
			// The newer listener gets null here when the URL has no usable device_no value.
			setBindResponse(bindResult,deviceNo);
			Log.i(TAG, "设备绑定成功");
		} else if (url.contains("/fail")) {
			Log.i(TAG, "设备绑定失败");
			bindResult = -1;
			setBindResponse(bindResult);
			setBindResponse(bindResult,null);
		}
		// This forwarding happens for every URL, matching or not.
		webViewClient.onPageFinished(view,url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);


		webViewClient.onPageStarted(view,url,favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.i(TAG, "页面出错了");
		// A load error reports -2 to both listeners with no device number.
		bindResult = -2;
		setBindResponse(bindResult);
		setBindResponse(bindResult,null);

		webViewClient.onReceivedError(view,errorCode,description,failingUrl);
	}

}
