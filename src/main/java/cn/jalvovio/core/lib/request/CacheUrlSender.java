/*
 * Replays requests that CacheUrlStore saved as JSON files. Each resend reads one file and takes
 * url, headers, APIId, mark and, for POST, param from it. It then builds a GET or POST task that
 * also receives the file name, and submits that task to the network thread pool.
 */
package cn.jalvovio.core.lib.request;

import android.util.Log;

import cn.jalvovio.core.lib.api.http.HttpGetTask;
import cn.jalvovio.core.lib.api.http.HttpPostTask;
import cn.jalvovio.core.lib.threadpool.BasePriorityTask;
import cn.jalvovio.core.lib.threadpool.ThreadPoolManager;
import cn.jalvovio.core.lib.threadpool.entity.NetThreadPool;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重新发送本地缓存的请求
 */
public class CacheUrlSender {
    private final String TAG = getClass().getSimpleName();

    /**
     * Created lazily by getInstance on its first call.
     */
    private static CacheUrlSender instance;

    private CacheUrlSender() {
    }

    public static CacheUrlSender getInstance() {
        if (instance == null) {
            instance = new CacheUrlSender();
        }
        return instance;
    }

    /**
     * 把map类型转换成json类型
     */
    public String mapToJson(HashMap<String, String> map) {
        // Copies each entry into a JSONObject; a key whose put throws is skipped and the remaining
        // keys still go in, and on Android a null value leaves its key out.
        JSONObject jsonObject = new JSONObject();
        for (String key : map.keySet()) {
            try {
                jsonObject. put(key, map.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }

    protected void execute(BasePriorityTask task) {
        // Every resend runs on the pool registered under NetThreadPool.THREAD_POOL_NAME.
        ThreadPoolManager.getInstance().getThreadPoolEntity(NetThreadPool.THREAD_POOL_NAME).execute(task);
    }

    public void resendGetRequest(String filename) {
        // readFile gives an empty string for a missing file, which makes the JSONObject
        // constructor throw; the exception is caught, so nothing is sent.
        String stringJson = CacheUrlStore.getInstance().readFile(filename);
        Log.i(TAG, "setGETRequset===" + filename);
        try {
            JSONObject jsonObject = new JSONObject(stringJson);
            // Missing keys become an empty string or 0 through optString and optInt.
            String url = jsonObject.optString("url");
            String headers = jsonObject.optString("headers");
            int APIId = jsonObject.optInt("APIId");
            int mark = jsonObject.optInt("mark");
            HttpGetTask getTask = new HttpGetTask(APIId,
                    url, mark, filename, true);
            execute(getTask.setHeaders(parseHeaders(headers)));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void resendPostRequest(String filename) {
        String stringJson = CacheUrlStore.getInstance().readFile(filename);
        Log.i(TAG, "setPOSTRequset===" + filename);
        try {
            JSONObject jsonObject = new JSONObject(stringJson);
            String url = jsonObject.optString("url");
            String headers = jsonObject.optString("headers");
            // POST bodies are stored under the key param and read back as one string.
            String params = jsonObject.optString("param");
            int APIId = jsonObject.optInt("APIId");
            int mark = jsonObject.optInt("mark");
            HttpPostTask postTask = new HttpPostTask(APIId,
                    url, params, mark, filename, true);
            execute(postTask.setHeaders(parseHeaders(headers)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析请求头部map的json key/value
     */
    public HashMap<String, String> parseHeaders(String json) {
        // Empty or invalid JSON yields an empty map, since parsing fails before any key is added.
        HashMap<String, String> header = new HashMap<>();
        JSONObject headerObj;
        try {
            headerObj = new JSONObject(json);
            Iterator<String> keys = headerObj.keys();
            while (keys.hasNext()) {
                String key = String.valueOf(keys.next());
                // Values are converted to strings, so a numeric header value 1 becomes the string
                // 1.
                String value = headerObj.optString(key);
                header.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return header;
    }
}
