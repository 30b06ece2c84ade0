/*
 * Every public method funnels into request. It sets timeouts and headers, writes a JSON body when
 * one is given, then reads the status and body and logs them. Only an IOException yields null; any
 * status, 4xx and 5xx included, comes back as a response whose data is the server's body. readAll
 * is shared with Http.
 */
package com.melrato.keybutler.util.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * JSON requests to the backend. A token, when given, goes in the "Authorization: Token" header.
 * Returns null when no response could be had.
 */
public class Https {
	private static final String TAG = "Https";
	private static final int TIMEOUT = 15000;

	public static class SimpleHttpResponse {
		public int statusCode;
		public String data;
	}

	private Https() {}

	public static SimpleHttpResponse get(String url, String token) {
		return request("GET", url, token, null, false);
	}

	public static SimpleHttpResponse post(String url, String token, String json) {
		return request("POST", url, token, json, false);
	}

	public static SimpleHttpResponse put(String url, String token, String json) {
		return request("PUT", url, token, json, false);
	}

	public static SimpleHttpResponse delete(String url, String token) {
		return request("DELETE", url, token, null, false);
	}

	/**
	 * HttpURLConnection has no PATCH: the request goes as a POST that asks the server to take it as a PATCH.
	 */
	public static SimpleHttpResponse postWhileOverridingPatch(String url, String token, String json) {
		return request("POST", url, token, json, true);
	}

	private static SimpleHttpResponse request(String method, String url, String token, String json, boolean patch) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept", "application/json");
			if (token != null)
				conn.setRequestProperty("Authorization", "Token " + token);
			if (patch)
				conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
			// setDoOutput must come before getOutputStream, and the body must be written before
			// getResponseCode, which sends the request.
			if (json != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(json.getBytes("UTF-8"));
				out.close();
			}
			SimpleHttpResponse res = new SimpleHttpResponse();
			res.statusCode = conn.getResponseCode();
			// HttpURLConnection throws from getInputStream for codes of 400 and above, so those
			// read the error stream instead.
			res.data = readAll(res.statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream());
			Log.i(TAG, method + (patch ? "(PATCH) " : " ") + url + " -> " + res.statusCode + " " + res.data);
			return res;
		} catch (IOException e) {
			Log.e(TAG, method + " " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Reads the stream to its end and closes it. A null stream, which getErrorStream returns when
	 * there is no body, gives an empty string.
	 */
	static String readAll(InputStream in) throws IOException {
		if (in == null)
			return "";
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		in.close();
		// The bytes are always decoded as UTF-8, whatever charset the response declares.
		return buf.toString("UTF-8");
	}
}
