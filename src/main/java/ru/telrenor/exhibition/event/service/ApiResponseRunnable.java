package ru.telrenor.exhibition.event.service;

import org.json.JSONObject;

/**
 * A hook of an API call. ApiService sets response before run(); it may be left null.
 */
public abstract class ApiResponseRunnable implements Runnable {
	public ApiHttpClient.ApiResponse response;

	/**
	 * The server's error text ({"result":{"error_text":...}}), or null when there is none.
	 */
	public String getApiMessage() {
		if (response == null) {
			return null;
		}
		JSONObject result = response.data.optJSONObject("result");
		if (result == null) {
			return null;
		}
		Object text = result.opt("error_text");
		if (text instanceof String && ((String) text).length() > 0) {
			return (String) text;
		}
		return null;
	}
}
