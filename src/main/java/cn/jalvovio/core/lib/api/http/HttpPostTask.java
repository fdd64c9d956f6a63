/*
 * A POST request built on HttpRequest that writes the given params string as the request body
 * while the connection is being opened, before run reads the response code.
 */
package cn.jalvovio.core.lib.api.http;

import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class HttpPostTask extends HttpRequest {
    public HttpPostTask( int apiId, String url, String params, int mark, HttpCallback cb, Object userData, boolean cache) {
        // Callback requests wait 10 seconds and replay requests built with a cacheKey wait 5
        // seconds.
        super( apiId, url, 0, 10 * 1000, mark, cb, userData, cache);
        requestBody = params;
    }

    public HttpPostTask( int apiId, String url, String params, int mark, String cacheKey, boolean cache) {
        super( apiId, url, 0, 5 * 1000, mark, cacheKey, cache);
        requestBody = params;
    }

    @Override
    protected HttpURLConnection openConnection() throws IOException {
        defaultMethod = "POST";

        HttpURLConnection httpURLConnection = super.openConnection();

        httpURLConnection.setRequestMethod("POST");

        httpURLConnection.setUseCaches(false);
        httpURLConnection.setDoOutput(true);

        // An empty or null body sends no bytes and no Content-Length. Otherwise the body is
        // encoded in the request's charset, which is UTF-8 from both base constructors used here,
        // and its byte length goes in Content-Length.
        if( !TextUtils.isEmpty(requestBody)) {
            byte[] desBytes = requestBody.getBytes(charset);
            try {
                httpURLConnection.setRequestProperty( "Content-Length", String.valueOf(desBytes.length));
                httpURLConnection.getOutputStream().write(desBytes);
                httpURLConnection.getOutputStream().flush();
                httpURLConnection.getOutputStream().close();
            }
            catch ( UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        return httpURLConnection;
    }
}
