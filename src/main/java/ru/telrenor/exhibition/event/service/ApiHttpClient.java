package ru.telrenor.exhibition.event.service;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import org.json.JSONObject;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.mea.gpr2017.BuildConfig;

/**
 * Synchronous HTTP client of the backend. The base URL is BuildConfig.API_HOST unless the system
 * property "api.host" names another. The token goes as the header "Authorization: Token <t>" on
 * every GET and on the POSTs that ask for it; a null or empty token is never sent. No call throws:
 * a transport failure gives a response with isException set.
 */
public class ApiHttpClient {

	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;

	private final String mToken;

	public ApiHttpClient(String token) {
		mToken = token;
	}

	public ApiResponse getRequest(String path) {
		return request("GET", path, null, null, null, true);
	}

	/**
	 * params go as a JSON body.
	 */
	public ApiResponse postRequest(String path, JSONObject params, boolean withToken) {
		return request("POST", path, params, null, null, withToken);
	}

	/**
	 * Multipart: each key of params as a text part, then the file under partName.
	 */
	public ApiResponse postRequest(String path, JSONObject params, String partName, File file, boolean withToken) {
		return request("POST", path, params, partName, file, withToken);
	}

	static String getHost() {
		return System.getProperty("api.host", BuildConfig.API_HOST);
	}

	private ApiResponse request(String method, String path, JSONObject params, String partName, File file, boolean withToken) {
		HttpURLConnection connection = null;
		try {
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			URL url = new URL(getHost() + path);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod(method);
			connection.setRequestProperty("User-Agent", EventApplication.UserAgent);
			connection.setRequestProperty("Accept", "application/json");
			if (withToken && !TextUtils.isEmpty(mToken)) {
				connection.setRequestProperty("Authorization", "Token " + mToken);
			}

			if ("POST".equals(method)) {
				byte[] body;
				if (partName != null) {
					String boundary = "----SBE" + System.currentTimeMillis();
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					body = multipartBody(boundary, params, partName, file);
				} else {
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					body = (params == null ? "{}" : params.toString()).getBytes("UTF-8");
				}
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(body.length);
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				out.write(body);
				out.close();
			}

			int code = connection.getResponseCode();
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String content = in == null ? "" : readAll(in);
			return new ApiResponse(code, content, false);
		} catch (Exception ex) {
			Log.e("SBE/ApiHttpClient", "Request failed: " + method + " " + path, ex);
			return new ApiResponse(500, "{}", true);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static byte[] multipartBody(String boundary, JSONObject params, String partName, File file) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				out.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + key + "\"\r\n"
						+ "Content-Type: text/plain; charset=utf-8\r\n\r\n"
						+ String.valueOf(params.get(key)) + "\r\n").getBytes("UTF-8"));
			}
		}
		if (file != null) {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + partName + "\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int r;
				while ((r = in.read(buf)) > 0) {
					out.write(buf, 0, r);
				}
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static String readAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int r;
			while ((r = in.read(buf)) > 0) {
				out.write(buf, 0, r);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * data is the parsed body, {} when the body is not a JSON object; raw_content is the body as
	 * received. isSuccess means a 2xx answer without a transport failure.
	 */
	public static class ApiResponse {
		public int statusCode;
		public JSONObject data;
		public String raw_content;
		public boolean isSuccess;
		public boolean isException;

		public ApiResponse(int statusCode, String body, boolean isException) {
			this.statusCode = statusCode;
			this.raw_content = body;
			this.isException = isException;
			this.isSuccess = !isException && statusCode >= 200 && statusCode < 300;
			JSONObject parsed = null;
			try {
				parsed = new JSONObject(body);
			} catch (Exception ex) {
				// not JSON: data stays empty
			}
			this.data = parsed == null ? new JSONObject() : parsed;
		}
	}
}
