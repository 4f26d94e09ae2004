package com.meltavex.newnet.http;

import com.meltavex.newnet.HttpRequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Sends a request without a body through HttpURLConnection and wraps the reply as an Apache
 * HttpResponse, so the same response code can read either transport.
 */
public class HttpUrlConnectionUtils {

	private static final int TIMEOUT = 30 * 1000;

	public static HttpResponse execute(String url, HttpRequestWrapper.HttpType type) throws IOException {
		// Sends no extra request headers.
		return execute(url, type, null);
	}

	/**
	 * The entity streams the body (the error body for status 400 and up) and is read after this
	 * returns; the connection is released when that stream is closed.
	 */
	public static HttpResponse execute(String url, HttpRequestWrapper.HttpType type,
			Map<String, String> headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// For example, Get becomes "GET". Locale.ENGLISH keeps the name independent of the device
		// locale.
		connection.setRequestMethod(type.name().toUpperCase(Locale.ENGLISH));
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}

		// This sends the request and waits, so the headers must be set before this call.
		int statusCode = connection.getResponseCode();
		BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
				HttpVersion.HTTP_1_1, statusCode, connection.getResponseMessage()));
		for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
			// The status line is listed under a null key.
			if (field.getKey() != null) {
				for (String value : field.getValue()) {
					response.addHeader(field.getKey(), value);
				}
			}
		}

		// getInputStream throws for 4xx and 5xx, so the body comes from getErrorStream, which
		// gives null when there is none.
		InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		// An empty stream keeps getContent non-null for the readers.
		if (in == null) {
			in = new ByteArrayInputStream(new byte[0]);
		}
		BasicHttpEntity entity = new BasicHttpEntity();
		entity.setContent(in);
		// -1 means unknown length, which BasicHttpEntity treats the same way.
		entity.setContentLength(connection.getContentLength());
		entity.setContentType(connection.getContentType());
		entity.setContentEncoding(connection.getContentEncoding());
		response.setEntity(entity);
		return response;
	}
}
