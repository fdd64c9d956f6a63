/*
 * A GET request built on HttpRequest: it records GET as the shared fallback method, then opens the
 * base connection and sets GET with no request body.
 */
package cn.jalvovio.core.lib.api.http;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpGetTask extends HttpRequest {
    public HttpGetTask( int apiId, String url, int mark, HttpCallback cb, Object userData, boolean cache) {
        // Fixed priority 0 and a 15-second connect and read timeout.
        super(apiId, url, 0, 15 * 1000, mark, cb, userData, cache);
    }

    public HttpGetTask(int apiId, String url, int mark, String cacheKey, boolean cache) {
        super(apiId, url, 0, 15 * 1000, mark, cacheKey, cache);
    }

    @Override
    protected HttpURLConnection openConnection() throws IOException {
        defaultMethod = "GET";

        HttpURLConnection httpURLConnection = super.openConnection();
        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.setDoOutput(false);
        return httpURLConnection;
    }
}
