/*
 * Singleton facade that reads an app key and secret from the manifest meta-data, verifies them
 * once against a remote open API with an MD5-signed JSON request, and only then creates the
 * BluetoothConnector that every public device method forwards to. A flag stored through
 * GlobalValueManager records a successful check, so later constructions skip the network call and
 * build the connector at once. Until the connector exists, because meta-data is missing or the
 * check failed or is still pending, all forwarding methods silently do nothing.
 */
package com.belvetia.open.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvetia.open.sdk.bean.InfoParams;
import com.belvetia.open.sdk.bean.RegisterInfo;
import com.belvetia.open.sdk.bluetooth.BluetoothConnector;
import com.belvetia.open.sdk.manager.GlobalValueManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class MhealthApplication {
	private static MhealthApplication instance = null;
	public static final int USERINFO_REQUEST = 1;
	public static final int BLOODPRESSURE_REQUEST = 2;
	/**
	 * Stays null until verification succeeds or has succeeded before; every public method checks
	 * it.
	 */
	private BluetoothConnector connector;
	private Context context;
	private String key;
	private  String appSecret;

	
	/**
	 * 请求结果回调
	 */
	public interface OnRequestMhealthListener {

		/**
		 * 请求成功
		 * 
		 * @param data
		 */
		void onSuccess(String data);

		/**
		 * 请求失败
		 * 
		 * @param msg
		 */
		void onFail(String msg);
	}

	private MhealthApplication(Context context) {
		this.context = context;
		// Both values are required; if either is null no verification happens and the connector is
		// never built.
		this.key = getMetaData("37mhealth_app_key");
		this.appSecret = getMetaData("37mhealth_app_secret");
		if (key == null || appSecret == null) {
			Toast.makeText(context, "没有注册meta_data信息", Toast.LENGTH_SHORT).show();
		} else {
			// A non-empty stored string marks an earlier successful check; failure stores "", so
			// the check repeats on the next construction.
			if(GlobalValueManager.getInstance(context).getString(context).length()>0){
				connector = new BluetoothConnector(context);
			}else{
			// The timestamp is in whole seconds and is signed as well as sent, so both must come
			// from this one value.
			verify(context, String.valueOf(System.currentTimeMillis()/1000), key);}
		}
	}

	/**
	 * 获取Application的原生对象--单例模式
	 * 
	 * @param context
	 * @return
	 */
	public synchronized static MhealthApplication getInstance(Context context) {
		// Only the first caller's context is kept; contexts passed on later calls are ignored.
		if (instance == null) {
			instance = new MhealthApplication(context);
		}
		return instance;
	}

	/**
	 * 读取manifest中的meta-data值
	 * 
	 * @param key
	 * @return
	 */
	private String getMetaData(String key) {
		ApplicationInfo ai = null;
		String apiKey = null;
		try {
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Returns null here, which the constructor treats the same as missing meta-data.
			return apiKey;
		}
		if (ai != null && ai.metaData != null) {
			apiKey = ai.metaData.getString(key);
		} else {
			Toast.makeText(context, "没有注册meta信息", Toast.LENGTH_SHORT).show();
		}
		return apiKey;
	}

	/**
	 * 组合待签名字符串，将secret、time、method拼接在一起
	 * @param key
	 * @param time
	 * @param appkey
	 * @return
	 */
	private String setSignStr(String key, String time, String appkey) {
		// The parameter named key carries the method name and appkey carries the secret, e.g.
		// ("checkAppkey", "100", "s") gives "secret:s,time:100,method:checkAppkey".
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("secret:");
		sBuilder.append(appkey);
		sBuilder.append(",time:");
		sBuilder.append(time);
		sBuilder.append(",method:");
		sBuilder.append(key);
		return sBuilder.toString();
	}


	/**
	 * md5摘要
	 * 
	 * @param str
	 * @return
	 */
	private String sign(String str) {
		String temp = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII secrets hash according to
			// that charset.
			md5.update(str.getBytes());
			byte[] b = md5.digest();
			int i;
			StringBuffer buf = new StringBuffer("");
			// Each byte becomes two lowercase hex digits, e.g. -1 → 255 → "ff" and 10 → "0a",
			// giving 32 characters; if MD5 is unavailable the empty string is returned.
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			temp = buf.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return temp;
	}

	/**
	 * initialization
	 */
	private void verify(Context context, String time, String key) {
		RegisterInfo registerInfo = new RegisterInfo();
		InfoParams params = new InfoParams();
		HashMap<String, String> map = new HashMap<String, String>();
		params.setApp_pack_name(context.getPackageName());
		map.put("app_pack_name", context.getPackageName());
		params.setPlatform("android");
		map.put("platform", "android");
		com.belvetia.open.sdk.bean.System system = new com.belvetia.open.sdk.bean.System();
		if (key != null) {
			system.setKey(key);
			system.setSign(sign(setSignStr("checkAppkey", time, appSecret)));
			system.setTime(Long.parseLong(time));
			// The request id is a separate fresh seconds timestamp and is not part of the
			// signature.
			registerInfo.setId(String.valueOf(System.currentTimeMillis()/1000));
			registerInfo.setMethod("checkAppkey");
			registerInfo.setParams(params);
			registerInfo.setSystem(system);
			Gson gson = new Gson();
			String json = gson.toJson(registerInfo);
			AsyncHttpClient client = new AsyncHttpClient();
			StringEntity entity;
			try {
				entity = new StringEntity(json);
				client.post(context, "http://openapi.example/openApi.json", entity,
						"application/json", new AsyncHttpResponseHandler() {
							
							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
									Throwable error) {
								if (responseBody != null) {
									Toast.makeText(context, "初始化失败:" + new String(responseBody), Toast.LENGTH_SHORT)
											.show();
								}
								// Clearing the flag makes the next construction retry verification
								// instead of building the connector.
								GlobalValueManager.getInstance(context).setString(context, "");
							}
							
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								// The connector is created asynchronously here, so listeners
								// passed to registerListeners before this callback were dropped
								// and must be registered again.
								connector = new BluetoothConnector(context);
								GlobalValueManager.getInstance(context).setString(context, "true");
							}
						});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		} else {
			Toast.makeText(context, "key值获取不到或有问题", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 注册各种监听 回调
	 * 
	 * @param connectStatusListener
	 * @param dataListener
	 * @param bleExceptionListener
	 */
	public void registerListeners(BluetoothConnector.ConnectStatusListener connectStatusListener,
			BluetoothConnector.MeasureDataListener dataListener, BluetoothConnector.ExceptionListener bleExceptionListener) {
		// Without a connector the listeners are discarded, not queued.
		if (connector != null) {
			connector.setConnectStatusListener(connectStatusListener);
			connector.setExceptionListener(bleExceptionListener);
			connector.setMeasureDataListener(dataListener);
		}
	}

	// 开始连接仪器
	public void beginConnect() {
		if (connector != null) {
			connector.beginConnect();
		}
	}

	// 开始测量
	public void beginMeasure() {
		if (connector != null) {
			connector.beginMeasure();
		}
	}

	public void resume() {
		if (connector != null) {
			connector.resume();
		}
	}

	public void pause() {
		if (connector != null) {
			connector.pause();
		}
	}

	public void destroy() {
		if (connector != null) {
			connector.destroy();
		}
	}
}
