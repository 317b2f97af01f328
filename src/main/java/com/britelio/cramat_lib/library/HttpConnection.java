package com.britelio.cramat_lib.library;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.json.JSONObject;

import java.util.List;

/**
 * POSTs the params as a form to the url as soon as it is constructed, and keeps the reply parsed
 * as JSON and the first cookie that the server set.
 */
public class HttpConnection {
	private JSONObject jsonObject = null;
	private Cookie cookie = null;

	public HttpConnection(String url, List<NameValuePair> params) {
		BasicCookieStore cookieStore = new BasicCookieStore();
		try (CloseableHttpClient httpClient = httpClient(cookieStore)) {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			String reply = httpClient.execute(httpPost, new BasicResponseHandler());
			// The cookie is kept even when the reply is not JSON.
			if (!cookieStore.getCookies().isEmpty()) {
				cookie = cookieStore.getCookies().get(0);
			}
			jsonObject = new JSONObject(reply);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The client of all four connection classes, for http only: the platform's own older copy of
	 * org.apache.http.conn.ssl comes first on the class path, and httpclient's SSL socket factory
	 * can't load against it.
	 */
	static CloseableHttpClient httpClient(CookieStore cookieStore) {
		return HttpClients.custom().setDefaultCookieStore(cookieStore)
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
	}

	/**
	 * Null when the request failed or the reply was not a JSON object.
	 */
	public JSONObject getJsonObject() {
		return jsonObject;
	}

	/**
	 * Null when the server set no cookie.
	 */
	public Cookie getCookie() {
		return cookie;
	}
}
