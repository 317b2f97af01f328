package com.britelio.cramat_lib.library;

import android.content.Context;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;

import java.io.File;

/**
 * Sends a file and its JSON metadata together in one multipart POST, and keeps the reply parsed as
 * JSON.
 */
public class HttpConnection3 {
	private Context context;
	private JSONObject jsonObject = null;

	public HttpConnection3(Context context) {
		this.context = context;
	}

	/**
	 * filePath is the file's full path (a picture or video, or the database file). The file goes
	 * in the part "file" as mimeType, or as plain bytes (application/octet-stream) when mimeType is
	 * null; the JSON text goes in the part "data".
	 */
	public void sendDataToServer(String url, String filePath, String jsonText, String mimeType) {
		jsonObject = null;
		File file = new File(filePath);
		ContentType contentType = mimeType == null ? ContentType.APPLICATION_OCTET_STREAM : ContentType.create(mimeType);
		try (CloseableHttpClient httpClient = HttpConnection.httpClient(new BasicCookieStore())) {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(MultipartEntityBuilder.create()
					.addBinaryBody("file", file, contentType, file.getName())
					.addTextBody("data", jsonText, ContentType.APPLICATION_JSON)
					.build());
			jsonObject = new JSONObject(httpClient.execute(httpPost, new BasicResponseHandler()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null when the file could not be sent or the reply was not a JSON object.
	 */
	public JSONObject getJsonObject() {
		return jsonObject;
	}
}
