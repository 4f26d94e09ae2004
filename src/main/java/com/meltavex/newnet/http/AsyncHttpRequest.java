/*
 * Runs one HTTP request on a worker thread and reports it to a response handler. run drops the
 * call with a cancel message if the request host is no longer active. Otherwise it sends start,
 * then the retry loop, and always sends finish in finally. The retry loop asks the client's retry
 * handler after generic IO errors. Host-lookup, socket and timeout errors are reported at once
 * without retrying. A gzip decoding error turns gzip off on the wrapper before the next attempt.
 */
package com.meltavex.newnet.http;

import android.util.Log;

import com.meltavex.newnet.HttpResponseHandler;
import com.meltavex.newnet.IRequestHost;
import com.meltavex.newnet.exception.GzipException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * 执行一次http请求，失败时按客户端的重试策略重试，并把结果交给responseHandler。
 */
class AsyncHttpRequest implements Runnable {

	private final static String TAG = "AsyncHttpRequest";

	private final AbstractHttpClient client;
	private final HttpContext context;
	private final HttpUriRequest request;
	private final HttpResponseHandler<?> responseHandler;
	private final IRequestHost requestHost;

	/**
	 * Number of failed attempts offered to the retry handler; the first failure passes 1.
	 */
	private int executionCount;

	public AsyncHttpRequest(AbstractHttpClient client, HttpContext context,
			HttpUriRequest request, HttpResponseHandler<?> responseHandler,
			IRequestHost requestHost) {
		this.client = client;
		this.context = context;
		this.request = request;
		this.responseHandler = responseHandler;
		this.requestHost = requestHost;
	}

	@Override
	public void run() {
		try {
			// The early return still runs finally, so an inactive host yields cancel and then
			// finish, with no network traffic.
			if (this.requestHost != null && !this.requestHost.isActive()) {
				if (this.responseHandler != null) {
					this.responseHandler.sendCancelMessage();
				}
				return;
			}

			if (this.responseHandler != null) {
				this.responseHandler.sendStartMessage();
			}
			this.makeRequestWithRetries();
		} catch (IOException e) {
			e.printStackTrace();
			if (this.responseHandler != null) {
				this.responseHandler.sendFailureMessage(e, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (this.responseHandler != null) {
				this.responseHandler.sendFailureMessage(e, null);
			}
		} finally {
			// Finish is sent on every path. If no success, failure or cancel came first, the base
			// handler turns it into a failure with null arguments.
			if (this.responseHandler != null) {
				this.responseHandler.sendFinishMessage();
			}
		}
	}

	private void makeRequest() throws IOException {
		// Interruption is checked before and after the call. A response that arrives after
		// interruption is dropped without any success or failure message.
		if (!Thread.currentThread().isInterrupted()) {
			try {
				HttpResponse response = client.execute(request, context);
				if (!Thread.currentThread().isInterrupted()) {
					if (this.responseHandler != null) {
						this.responseHandler.sendResponseMessage(response);
					}
				} 
			} catch (IOException e) {
				// Once interrupted, IO errors are swallowed, so a cancelled task ends quietly
				// instead of entering the retry logic.
				if (!Thread.currentThread().isInterrupted()) {
					throw e;
				}
			}
		}
	}

	private void makeRequestWithRetries() throws ConnectException {
		boolean retry = true;
		IOException cause = null;
		HttpRequestRetryHandler retryHandler = client
				.getHttpRequestRetryHandler();
		while (retry) {
			try {
				makeRequest();
				return;
			} catch (UnknownHostException e) {
				Log.e(TAG, "can't resolve host");
				if (this.responseHandler != null) {
					this.responseHandler.sendFailureMessage(e, null);
				}
				return;
			} catch (SocketException e) {
				Log.e(TAG, "can't resolve host");
				if (this.responseHandler != null) {
					this.responseHandler.sendFailureMessage(e, null);
				}
				return;
			} catch (SocketTimeoutException e) {
				Log.e(TAG, "socket time out");
				if (this.responseHandler != null) {
					this.responseHandler.sendFailureMessage(e, null);
				}
				return;
			} catch (IOException e) {
				// Keeps the error as the cause for the ConnectException thrown if the retry
				// handler declines.
				cause = e;
				retry = retryHandler.retryRequest(cause, ++executionCount,
						context);
			} catch (NullPointerException e) {
				// an NPE from inside HttpClient is treated as a retryable IO error
				e.printStackTrace();
				cause = new IOException("NPE in HttpClient" + e.getMessage());
				retry = retryHandler.retryRequest(cause, ++executionCount,
						context);
			} catch (GzipException e) {
				// retry without gzip decoding
				retry = retryHandler.retryRequest(e.getException(),
						++executionCount, context);
				// Gzip is cleared only when another attempt will follow, so that attempt's
				// response is no longer wrapped in InflatingEntity. cause is not updated on this
				// path.
				if (retry) {
					this.responseHandler.getRequestWrapper().setGzipEnable(
							false);
				}
			}
		}
		// Reached only after the retry handler returned false; the last IOException becomes the
		// cause.
		ConnectException ex = new ConnectException();
		ex.initCause(cause);
		throw ex;
	}
}
