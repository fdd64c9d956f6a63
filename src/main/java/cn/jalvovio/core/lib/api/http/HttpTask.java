/*
 * Downloads a URL with GET and writes the response body to a file path, then reports that path
 * instead of the content.
 */
package cn.jalvovio.core.lib.api.http;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask extends HttpRequest {

	String	filePath	= null;

	public HttpTask( int apiId, String url, String filePath, HttpCallback cb, boolean cache) {
		// Priority 0, a 5-second timeout, mark 0 and no userData. It never sets defaultMethod.
		super( apiId, url, 0, 5000, 0, cb, null, cache);
		this.filePath = filePath;
	}

	@Override
	protected HttpURLConnection openConnection() throws IOException {
		HttpURLConnection httpURLConnection;
		httpURLConnection = super.openConnection();
		httpURLConnection.setRequestMethod("GET");
		httpURLConnection.setDoOutput(false);
		return httpURLConnection;
	}
	@Override
	protected void handleResponse( HttpURLConnection httpURLConnection) {
		try{
			JSONObject responseJson = new JSONObject();
			if (httpURLConnection != null) {
				responseJson.put( "stateCode", httpURLConnection.getResponseCode());
				
				InputStream in = httpURLConnection.getInputStream();
				FileOutputStream fos = new FileOutputStream( filePath);
				byte[] tmp = new byte[1024];
				int i = 0;
				while ((i = in.read(tmp)) != -1) { 
					fos.write(tmp, 0, i); 
				}
				in.close();
				fos.close();
	
				// response holds the file path, not the downloaded data.
				responseJson.put( "response", filePath);
	
				if( null != callback) {
					callback.onHttpResponseSuccess( apiId, mark, responseJson, userData);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			notifyFail( 2, "http:" + new Throwable().getStackTrace()[0].getLineNumber() + ":" + e.toString(), userData);
		} catch (IOException e) {
			e.printStackTrace();
			notifyFail( 1, "http:" + new Throwable().getStackTrace()[0].getLineNumber() + ":" + e.toString(), userData);
		}
	}
}
