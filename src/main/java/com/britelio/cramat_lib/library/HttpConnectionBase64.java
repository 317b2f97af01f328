package com.britelio.cramat_lib.library;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Fetches a text body, such as the base64 of a graphic.
 */
public class HttpConnectionBase64 {

	public HttpConnectionBase64() {
	}

	/**
	 * The reply body, or null when the request failed.
	 */
	public String getData(String url) {
		try (CloseableHttpClient httpClient = HttpConnection.httpClient(new BasicCookieStore())) {
			return httpClient.execute(new HttpGet(url), new BasicResponseHandler());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
