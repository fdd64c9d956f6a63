/*
 * Holds process-wide SDK state as static fields. init stores the application context, the
 * environment flag and the open-platform credentials, initialises the MiaoHealthImpl singleton and
 * starts a background pass that resends cached requests. The other methods hand out manager
 * singletons built from the stored context, load a device-binding URL into a WebView with common
 * headers, and wrap a WebViewClient. init has to run first, since the getters use the context it
 * stores.
 */
package cn.jalvovio.core.lib;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jalvovio.core.lib.codec.AppUtils;
import cn.jalvovio.core.lib.codec.Logger;
import cn.jalvovio.core.lib.config.OpenAuthConfig;
import cn.jalvovio.core.lib.http.ApiUrls;
import cn.jalvovio.core.lib.http.UrlBuilder;
import cn.jalvovio.core.lib.request.CacheUrlSender;
import cn.jalvovio.core.lib.request.CacheUrlStore;
import cn.jalvovio.core.lib.webview.MiaoCoreWebViewClient;
import cn.jalvovio.lib.MiaoHealth;
import cn.jalvovio.lib.MiaoHealthElder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiaoCoreApplication {

    /**
     * Delay of 30 seconds, in milliseconds, before a resend pass reads the cache.
     */
    private static final long SLEEP_TIME = 1000 * 30;
    public static Boolean isReal = true;
    /**
     * Increases with each setDeviceSn call and is passed to the common-header builder.
     */
    private static long sequence_no = 0;
    /**
     * True while no resend pass is running; volatile so the worker thread's reset is seen by
     * callers on other threads.
     */
    private static volatile boolean isCacheRequestFinish = true;
    /**
     * 开放平台 appid
     */
    public static String mOpenAppid;
    /**
     * 授权标识字符串—密钥
     */
    public static String mOpenSecret;
    private static Context miaoContext;

    /**
     * 接口初始化 在Application里面初始化
     */
    public static void init(Application context, String open_appid, String open_secret_key) {
        // Only the application context is kept, so no Activity is held by this static field.
        miaoContext = context.getApplicationContext();
        isReal = AppUtils.isRealMode();
        mOpenAppid = open_appid;
        mOpenSecret = open_secret_key;
        MiaoHealthImpl.getInstance(miaoContext).initWithAppid(context, open_appid, open_secret_key);
        Log.i("MiaoCoreApplication", "MiaoCoreApplication===init======" + open_appid);
        sendCacheUrl();
    }

    //删除所有缓存的请求
    public static void deleteAllCacheUrls() {
        CacheUrlStore store = CacheUrlStore.getInstance();
        List<String> list = store.getCacheFiles();
        store.deleteCacheFiles(list);
    }

    /**
     * 发送 缓存url
     */
    public static void sendCacheUrl() {
        // At most one pass is started from here at a time; calls made while a pass is running
        // return without starting another.
        if (isCacheRequestFinish) {
            isCacheRequestFinish = false;
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupted sleep is only logged and the pass goes ahead at once.
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    CacheUrlSender sender = CacheUrlSender.getInstance();
                    List<String> list = CacheUrlStore.getInstance().getCacheFiles();
                    for (String filePath : list) {
                        if (!TextUtils.isEmpty(filePath)) {
                            // The cached file's suffix selects the resend method; files ending in
                            // neither suffix are left untouched.
                            if (filePath.trim().endsWith("_GET.dat")) {
                                sender.resendGetRequest(filePath);
                            } else if (filePath.trim().endsWith("_POST.dat")) {
                                sender.resendPostRequest(filePath);
                            }
                        }
                    }
                    // Reset after the loop, so a later call can start a new pass.
                    isCacheRequestFinish = true;
                }
            });
            th.start();
        }
    }

    public static MiaoHealth getMiaoHealthManager() {
        Logger.error("MiaoCoreApplication", "检查环境 " + isReal);
        return MiaoHealthImpl.getInstance(miaoContext);
    }

    public static MiaoHealthElder getMiaoHealthElderManager() {
        return MiaoHealthElderImpl.getInstance(miaoContext);
    }

    public static Context getMiaoContext() {
        return miaoContext;
    }

    /**
     * 执行绑定设备的操作
     */

    public static void setDeviceSn(WebView mWebView, String deviceId, String serialNumber) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("open_appid", OpenAuthConfig.getAppId());
        params.put("access_token", OpenAuthConfig.getAccessToken());
        params.put("open_id", OpenAuthConfig.getId());
        params.put("device_sn", serialNumber);
        params.put("timestamp", System.currentTimeMillis());
        // Credentials come from OpenAuthConfig, plus the device serial number and the current
        // time.
        String dataUrl = UrlBuilder.makeUrl(ApiUrls.deviceAuth2BindUrl, params);
        // Post-increment, so the first binding uses sequence 0 and the next uses 1.
        Map<String, String> headers = UrlBuilder.buildCommonParams(sequence_no++);
        mWebView.loadUrl(dataUrl, headers);
    }

    /**
     * 设置 WebView 代理监听
     */
    public static MiaoCoreWebViewClient getMiaoWebViewClient(WebViewClient webViewClient) {
        Log.e("MiaoCoreApplication", "getMiaoWebViewClient: ");
        return new MiaoCoreWebViewClient(webViewClient);
    }
}
