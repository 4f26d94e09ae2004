package com.meltavex.newnet.http;

import android.content.Context;

import com.meltavex.newnet.HttpRequestWrapper;
import com.meltavex.newnet.HttpResponseHandler;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Turns a {@link HttpRequestWrapper} into an Apache request and runs it on the thread pool set by
 * setThreadPool. One DefaultHttpClient with a connection pool serves all threads of the client.
 */
public class AsyncHttpClient {

	private static final int TIMEOUT = 30 * 1000;
	private static final int MAX_CONNECTIONS = 10;
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private static final String ENCODING_GZIP = "gzip";

	final DefaultHttpClient httpClient;
	private ExecutorService threadPool;
	/**
	 * Futures of the queued and running requests, with the Context they were sent for (null when
	 * none). Finished futures drop out once nothing else holds them.
	 */
	private final Map<Future<?>, WeakReference<Context>> requestMap = new WeakHashMap<Future<?>, WeakReference<Context>>();

	/**
	 * The schemes are registered by hand through the SocketFactory constructor, which works both
	 * with httpclient's own SSLSocketFactory and with the older one the Android platform jar puts
	 * first on the class path.
	 */
	public AsyncHttpClient() {
		BasicHttpParams httpParams = new BasicHttpParams();
		// The defaults are set first so that the timeouts below override them.
		DefaultHttpClient.setDefaultHttpParams(httpParams);
		// 30 s applies both to connecting and to each socket read.
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemeRegistry);
		connectionManager.setMaxTotal(MAX_CONNECTIONS);
		// The per-route limit equals the total, so one host may take all 10 connections; an 11th
		// request waits for a free one.
		connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);

		httpClient = new DefaultHttpClient(connectionManager, httpParams);
	}

	public void setThreadPool(ExecutorService threadPool) {
		this.threadPool = threadPool;
	}

	/**
	 * 异步发送请求；the Future is given back to the wrapper so it can be cancelled.
	 */
	public void sendRequest(HttpRequestWrapper requestWrapper) {
		AsyncHttpRequest request = createRequest(requestWrapper);
		// setThreadPool must have been called first, because the field starts null.
		Future<?> future = threadPool.submit(request);
		requestWrapper.setRequestFuture(future);
		Context context = requestWrapper.getContext();
		// WeakHashMap is not thread-safe, so every access to requestMap holds its lock.
		synchronized (requestMap) {
			// A weak reference keeps the map from holding a Context alive. A null value is never
			// matched by cancelRequests.
			requestMap.put(future, context == null ? null : new WeakReference<Context>(context));
		}
	}

	/**
	 * Cancels only the requests sent for this Context.
	 */
	public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		synchronized (requestMap) {
			Iterator<Map.Entry<Future<?>, WeakReference<Context>>> iterator = requestMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Future<?>, WeakReference<Context>> entry = iterator.next();
				WeakReference<Context> contextRef = entry.getValue();
				// Compared by identity. cancelRequests(null) matches requests whose Context has
				// been collected, but not those sent without a Context.
				if (contextRef != null && contextRef.get() == context) {
					entry.getKey().cancel(mayInterruptIfRunning);
					// Removing through the iterator avoids a ConcurrentModificationException.
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Cancels every request of this client; queued ones never start.
	 */
	public void stopAllRequest(boolean mayInterruptIfRunning) {
		synchronized (requestMap) {
			for (Future<?> future : requestMap.keySet()) {
				if (future != null) {
					future.cancel(mayInterruptIfRunning);
				}
			}
			requestMap.clear();
		}
	}

	AsyncHttpRequest createRequest(HttpRequestWrapper requestWrapper) {
		HttpResponseHandler<?> responseHandler = requestWrapper.getResponseHandler();
		// Each request gets its own HttpContext, so per-execution state is not shared between pool
		// threads.
		return new AsyncHttpRequest(httpClient, new BasicHttpContext(),
				buildUriRequest(requestWrapper), responseHandler, requestWrapper.getRequestHost());
	}

	/**
	 * GET puts the request params in the query string and sends no body. POST, PUT and DELETE
	 * send the wrapper's entity, or else the params' entity; a DELETE with a body uses
	 * {@link HttpDeleteWithBody}.
	 */
	private HttpUriRequest buildUriRequest(HttpRequestWrapper requestWrapper) {
		String url = requestWrapper.getUrl();
		RequestParams params = requestWrapper.getRequestParams();
		HttpEntity entity = requestWrapper.getHttpEntity();
		// The wrapper's entity wins; the params then give no body.
		if (entity == null && params != null) {
			entity = params.getEntity();
		}

		HttpUriRequest request;
		switch (requestWrapper.getType()) {
		case Post:
			HttpPost post = new HttpPost(url);
			// With a null entity, no body is sent.
			post.setEntity(entity);
			request = post;
			break;
		case Put:
			HttpPut put = new HttpPut(url);
			put.setEntity(entity);
			request = put;
			break;
		case Delete:
			if (entity != null) {
				HttpDeleteWithBody delete = new HttpDeleteWithBody(url);
				delete.setEntity(entity);
				request = delete;
			} else {
				request = new HttpDelete(url);
			}
			break;
		case Get:
		default:
			// GET ignores both the wrapper's entity and any upload file.
			if (params != null) {
				String paramString = params.getParamString();
				if (paramString.length() > 0) {
					// Example: "/a?x=1" with params "k=v" becomes "/a?x=1&k=v".
					url += (url.indexOf('?') < 0 ? "?" : "&") + paramString;
				}
			}
			request = new HttpGet(url);
			break;
		}

		Header[] headers = requestWrapper.getHeaders();
		if (headers != null) {
			for (Header header : headers) {
				// addHeader keeps duplicates instead of replacing them.
				request.addHeader(header);
			}
		}
		if (requestWrapper.getContentType() != null) {
			// setHeader replaces any Content-Type added from the headers above.
			request.setHeader("Content-Type", requestWrapper.getContentType());
		}
		if (requestWrapper.getGzipEnable()) {
			// This only asks for gzip; nothing here decodes the reply.
			request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
		}
		return request;
	}

	/**
	 * DELETE that carries a body; Apache's HttpDelete cannot hold an entity.
	 */
	private static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

		public HttpDeleteWithBody(String url) {
			super();
			// URI.create throws IllegalArgumentException on a malformed url.
			setURI(URI.create(url));
		}

		@Override
		public String getMethod() {
			return HttpDelete.METHOD_NAME;
		}
	}
}
