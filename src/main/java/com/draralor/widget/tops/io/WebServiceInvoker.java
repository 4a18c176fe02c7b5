package com.draralor.widget.tops.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain GET client for the catalogue web services: the base URL plus a method path, with the
 * params url-encoded as the query.
 */
public class WebServiceInvoker {

	private final String baseUrl;

	public WebServiceInvoker(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Returns the body of base + methodName + query, or null when the call fails or does not
	 * answer 200. A base that already holds a '?' gets the params after a '&'.
	 */
	public String webGet(String methodName, Map<String, String> params) throws SocketException {
		StringBuilder url = new StringBuilder(baseUrl).append(methodName);
		try {
			if (params != null) {
				char separator = url.indexOf("?") < 0 ? '?' : '&';
				for (Map.Entry<String, String> param : params.entrySet()) {
					url.append(separator).append(encode(param.getKey())).append('=')
							.append(encode(param.getValue()));
					separator = '&';
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			try {
				return readBody(connection);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	/**
	 * Reads the whole body as UTF-8; any status other than 200 throws.
	 */
	static String readBody(HttpURLConnection connection) throws IOException {
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL());
		}
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			return body.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Returns the JSON object in the text, or null when the text is not one.
	 */
	public static JSONObject parseObject(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Returns the JSON array in the text, or null when the text is not one.
	 */
	public static JSONArray parseArray(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			return null;
		}
	}
}
