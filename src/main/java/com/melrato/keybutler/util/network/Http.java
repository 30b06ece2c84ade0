/*
 * Opens a connection, reads the status code, message and the whole body, and disconnects in every
 * case. A status of 400 or above reads the error stream so the body is still returned.
 */
package com.melrato.keybutler.util.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET without a token. Returns null when no response could be had.
 */
public class Http {
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 15000;

	public static class ServerResponse {
		public int statusCode;
		public String statusMessage;
		public String content;
	}

	private Http() {}

	public static ServerResponse get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			ServerResponse r = new ServerResponse();
			r.statusCode = conn.getResponseCode();
			r.statusMessage = conn.getResponseMessage();
			r.content = Https.readAll(r.statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream());
			return r;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
