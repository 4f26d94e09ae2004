package com.meltavex.newnet.http;

import com.meltavex.newnet.HttpRequestWrapper;

/**
 * Runs the request on the calling thread; sendRequest returns after the handler's onFinish.
 * Made for one call: its connections are closed when the request is done.
 */
public class SyncHttpClient extends AsyncHttpClient {

	/**
	 * Shutdown is in finally so connections close even when the request throws; this client cannot
	 * serve a second call.
	 */
	@Override
	public void sendRequest(HttpRequestWrapper requestWrapper) {
		try {
			createRequest(requestWrapper).run();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
