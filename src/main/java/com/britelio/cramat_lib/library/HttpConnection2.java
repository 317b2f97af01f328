package com.britelio.cramat_lib.library;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;

import java.util.List;

/**
 * The form POST of the settings calls: sent when constructed, the reply kept parsed as JSON.
 */
public class HttpConnection2 {
	private JSONObject jsonObject = null;

	public HttpConnection2(String url, List<NameValuePair> params) {
		try (CloseableHttpClient httpClient = HttpConnection.httpClient(new BasicCookieStore())) {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			jsonObject = new JSONObject(httpClient.execute(httpPost, new BasicResponseHandler()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null when the request failed or the reply was not a JSON object.
	 */
	public JSONObject getJsonObject() {
		return jsonObject;
	}
}
