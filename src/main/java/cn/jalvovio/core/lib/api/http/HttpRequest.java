/*
 * Base class for HTTP tasks. run opens a connection through the subclass's openConnection, retries
 * non-200 codes after a pause, and on 200 hands the connection to handleResponse, which reports to
 * the callback. When retries run out or anything throws, the failure goes to the callback, and
 * saveCache may store the request as JSON in CacheUrlStore. Subclasses choose the method and may
 * override handleResponse.
 */
package cn.jalvovio.core.lib.api.http;

import android.text.TextUtils;

import cn.jalvovio.core.lib.codec.Logger;
import cn.jalvovio.core.lib.request.CacheUrlSender;
import cn.jalvovio.core.lib.request.CacheUrlStore;
import cn.jalvovio.core.lib.threadpool.BasePriorityTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpRequest extends BasePriorityTask {
    /**
     * Static, so every instance and thread shares it. The GET and POST subclasses set it when
     * opening a connection, and run reads it as the cache method only when no connection exists,
     * so it holds whichever request set it last.
     */
    public static  String defaultMethod = "";
    private final String tag = this.getClass().getSimpleName();
    protected String userAgent = "";
    protected String url = "";
    protected int basePriority = 0;

    protected int apiId;
    protected UUID requestId;
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    protected int timeout = 1000 * 10;
    /**
     * Encodes POST bodies only; responses are always decoded as UTF-8.
     */
    protected String charset;

    protected int mark;
    protected HttpCallback callback;
    protected int maxRetry = 2;
    protected Object userData;
    protected boolean cacheEnabled = false;
    /**
     * Set only on replays; saveCache and removeCache branch on whether it is empty.
     */
    protected String cacheKey;
    protected String requestBody;
    protected HashMap<String,String> headers = new HashMap<>();


    protected HttpRequest(int apiId, String url, int basePriority, int timeout, int mark,
                          HttpCallback callback, Object userData, boolean cacheEnabled) {
        this(apiId, url, basePriority, timeout, "UTF-8", mark, callback, userData, null, cacheEnabled);
    }

    /**
     * 缓存队列的构造函数
     *
     * @param apiId
     * @param url
     * @param basePriority
     * @param timeout
     * @param mark
     * @param cacheKey
     */
    protected HttpRequest( int apiId, String url, int basePriority, int timeout, int mark, String cacheKey, boolean cacheEnabled) {
        // Replay constructor, with no callback or userData. A non-empty cacheKey marks a replay:
        // success removes its entry, and failure does not save it again.
        this(apiId, url, basePriority, timeout, "UTF-8", mark, null, null, cacheKey, cacheEnabled);
    }

    /**
     * Every constructor ends here. Timeout is in milliseconds and charset names the encoding of
     * the POST body.
     */
    protected HttpRequest(int apiId, String url, int basePriority, int timeout, String charset, int mark,  HttpCallback cb, Object userData, String cacheKey, boolean cacheEnable) {
        this.apiId = apiId;
        this.url = url;
        this.basePriority = basePriority;
        this.priority = this.basePriority;

        this.timeout = timeout;
        this.requestId = UUID.randomUUID();
        this.charset = charset;
        this.mark = mark;
        this.userData = userData;
        this.callback = cb;
        this.cacheKey = cacheKey;
        this.cacheEnabled = cacheEnable;
    }

    /**
     * Merges entries into the header map. Existing keys are overwritten, but keys that differ only
     * in case stay separate. headMap must not be null, or putAll throws.
     */
    public HttpRequest setHeaders(HashMap<String,String> headMap) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.putAll(headMap);
        return this;
    }
    /**
     * Holds what is needed to rebuild the request: method type, url, headers, APIId and mark, plus
     * the body for POST. Callback, userData, timeout and charset are not included.
     */
    public String toJson(String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);

            json.put("url", url);

            json.put("headers", CacheUrlSender.getInstance().mapToJson(headers));
            json.put("APIId", apiId);

            json.put("mark", mark);
            if("POST".equals(type)){
                json.put("param",requestBody);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Headers from the map are added first. The defaults below apply only when the map lacks the
     * header under its capitalized or lowercase spelling.
     */
    protected HttpURLConnection openConnection() throws IOException {
        URL httpUrl = new URL(url);
        HttpURLConnection httpURLConnection = (HttpURLConnection) httpUrl.openConnection();
        httpURLConnection.setConnectTimeout(timeout);
        httpURLConnection.setReadTimeout(timeout);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setUseCaches(false);
        if(null != headers){
            for(String key:headers.keySet()){
                httpURLConnection.addRequestProperty(key,headers.get(key));
            }

        }

        // userAgent is empty unless assigned, so this header is set only when it is non-empty and
        // the map has neither spelling.
        if( !TextUtils.isEmpty(userAgent)) {
            if (!headers.containsKey("User-Agent")
                    && !headers.containsKey("user-agent")) {
                httpURLConnection.setRequestProperty("User-Agent", userAgent);
            }
        }
        if (!headers.containsKey("Content-Type") && !headers.containsKey("content-type")) {
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        }
        // Always applied, overwriting any Accept-Charset value taken from the header map.
        httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");

        return httpURLConnection;
    }

    /**
     * Does nothing without a callback, and replays are built without one.
     */
    protected void notifyFail( int errorType, String errorInfo, Object userData) {
        if( null != callback) {
            callback.onHttpResponseFail( apiId, mark, errorType, errorInfo, userData);
        }
    }

    /**
     * Turns a connection into a callback result. On 200 it passes a JSONObject with stateCode and,
     * if non-empty, response. Any other code sends the error-stream text to notifyFail. The error
     * type is the HTTP code, 3 for a null connection, 2 for JSON errors and 1 for anything else.
     */
    protected void handleResponse( HttpURLConnection httpURLConnection)
    {
        StringBuffer sb = new StringBuffer();
        String response;
        try{
            JSONObject responseJson = new JSONObject();
            if (httpURLConnection != null) {
                int code = httpURLConnection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    responseJson.put( "stateCode", code);
                    InputStream in = httpURLConnection.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(in,"UTF-8"));
                    String line = rd.readLine();
                    while (line != null) {
                        // Example: a body "a\nb" becomes "a\r\nb\r\n", because readLine drops the
                        // original terminators.
                        sb.append(line).append("\r\n");
                        line = rd.readLine();
                    }
                    in.close();
                    rd.close();
                    response = new String(sb.toString());
                    if (!TextUtils.isEmpty(response))
                        responseJson.put( "response", response);

                    Logger.info( tag, "response====ok===" + httpURLConnection.getURL() + "     result============" + response);

                    if( null != callback) {
                        callback.onHttpResponseSuccess( apiId, mark, responseJson, userData);
                    }
                }  else {
                    InputStream in = httpURLConnection.getErrorStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(in,"UTF-8"));
                    String line = rd.readLine();
                    while (line != null) {
                        sb.append(line).append("\r\n");
                        line = rd.readLine();
                    }
                    in.close();
                    rd.close();
                    response = new String(sb.toString());
                    Logger.info( tag, "response====error===" + response);
                    notifyFail( code, response, userData);
                }
            } else {
                notifyFail( 3, "httpURLConnection NULL", userData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The error text is "http:", then a position taken from a new Throwable's stack trace,
            // then the exception text.
            notifyFail( 2, "http:" + new Throwable().getStackTrace()[0].getLineNumber() + ":" + e.toString(), userData);
        } catch (Throwable e) {
            e.printStackTrace();
            notifyFail( 1, "http:" + new Throwable().getStackTrace()[0].getLineNumber() + ":" + e.toString(), userData);
        }
    }

    /**
     * Each call starts a new plain Thread running run.
     */
    public void execute() {
        new Thread(this).start();
    }

    /**
     * Writes toJson(method) under the method name to CacheUrlStore, but only when caching is on
     * and cacheKey is empty.
     */
    public void saveCache(String method) {

        if(TextUtils.isEmpty(cacheKey)&&cacheEnabled){
            CacheUrlStore.getInstance().saveToFile(toJson(method),method);
        }
    }
    /**
     * Deletes the given key, but the check reads the cacheKey field, so it acts only for replays
     * with caching on.
     */
    public void removeCache(String key){

        if(!TextUtils.isEmpty(cacheKey)&&cacheEnabled){
            CacheUrlStore.getInstance().deleteFile(key);
        }

    }
    @Override
    public void run() {
        int responseCode;
        int retryTimes = 0;
        boolean needRetry;
        HttpURLConnection httpURLConnection = null;
        try{
            // With maxRetry 2, the loop runs at most three times, each on a new connection. retryTimes
            // reaches 1, 2 and 3, each after a 3 s sleep. onHttpResponseReTry reports times 1 to 3
            // against maxTimes 2.
            do {
                httpURLConnection = openConnection();
                // Reading the code connects if needed and waits for the status line.
                responseCode = httpURLConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // The failed connection is dropped, and the next pass calls openConnection
                    // again, so a POST body is written again.
                    httpURLConnection.disconnect();
                    try {
                        Thread.sleep(3 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    retryTimes++;
                    needRetry = true;
                    if (callback != null) {
                        callback.onHttpResponseReTry(apiId, mark, retryTimes, maxRetry);
                    }
                } else {
                    needRetry = false;
                    // No retry follows a 200. handleResponse reports the result before the cache
                    // entry is cleared.
                    handleResponse(httpURLConnection);

                    removeCache(cacheKey);
                }
            } while (retryTimes <= maxRetry && needRetry);
            // Still true only when the last attempt was non-200, and the failure carries that last
            // code.
            if( needRetry) {
                notifyFail( responseCode, "网络请求失败", userData);
                if(httpURLConnection!=null){
                    // The disconnected connection still reports its method, so the cached type
                    // matches the request.
                    saveCache(httpURLConnection.getRequestMethod());
                }else {
                    saveCache(defaultMethod);
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
            notifyFail( 1, "http:" + new Throwable().getStackTrace()[0].getLineNumber() + ":" + e.toString(), userData);
            // The connection is null here only if the first openConnection threw. In that case the
            // method comes from the shared defaultMethod.
            if(httpURLConnection!=null){
                saveCache(httpURLConnection.getRequestMethod());
            }else {
                saveCache(defaultMethod);
            }
        }
        // Also runs on the success path, where handleResponse closes the streams but leaves the
        // connection open.
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }
    }
}
