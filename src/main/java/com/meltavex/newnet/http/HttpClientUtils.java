/*
 * Sends request wrappers through clients from HttpClientFactory and records, per Context, which
 * clients were used. This lets requests later be cancelled by Context or stopped all at once. The
 * record is a WeakHashMap of weak client references, guarded by synchronizing on the map. Async
 * requests use the shared per-priority client, while sync requests get a new SyncHttpClient each
 * time.
 */
package com.meltavex.newnet.http;

import android.content.Context;

import com.meltavex.newnet.HttpRequestWrapper;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class HttpClientUtils {

	private static HttpClientUtils instance;
	/**
	 * Keys are held weakly, so an entry can disappear once its Context is otherwise unreachable.
	 * Values are weak too, so a listed client may read back as null. Because the factory returns a
	 * shared client per priority, the same client is appended again on every request with that
	 * context.
	 */
	private Map<Context, List<WeakReference<AsyncHttpClient>>> httpclientMap = new WeakHashMap<Context, List<WeakReference<AsyncHttpClient>>>();
	
	public static synchronized HttpClientUtils getInstance() {
		if (instance == null) {
			instance = new HttpClientUtils();
		}
		return instance;
	}

	private HttpClientUtils() {
				
	}
	
	/**
	 * A null wrapper is ignored; otherwise the client is registered under the wrapper's context
	 * before the request is sent.
	 */
	public void execute(HttpRequestWrapper requestWrapper) {
		if (requestWrapper != null) {
			AsyncHttpClient asyncHttpClient = getAsyncHttpClient(requestWrapper.getContext(), requestWrapper.getPriority());
			asyncHttpClient.sendRequest(requestWrapper);
		}
	}

	public void executeSync(HttpRequestWrapper requestWrapper) {
		if (requestWrapper != null) {
			SyncHttpClient syncHttpClient = getSyncHttpClient(requestWrapper.getContext());
			syncHttpClient.sendRequest(requestWrapper);
		}
	}

	/**
	 * Asks each live client to cancel only this context's requests, then drops the context's list;
	 * the next request for that context starts a new list.
	 */
	public void cancelRequests(Context context, boolean interruptRunningThread) {
		synchronized (httpclientMap) {
			List<WeakReference<AsyncHttpClient>> httpClientRefList = httpclientMap.get(context);
			if (httpClientRefList != null) {
				for (WeakReference<AsyncHttpClient> httpClientRef : httpClientRefList) {
					AsyncHttpClient httpClient = httpClientRef.get();
					if (httpClient != null) {
						httpClient.cancelRequests(context,interruptRunningThread);
					}
				}
			}
			httpclientMap.remove(context);
		}
	}

	/**
	 * Unlike cancelRequests, this stops every request on each registered client. A client listed
	 * several times gets stopAllRequest once per entry.
	 */
	public void stopAll(boolean interruptThread) {
		synchronized (httpclientMap) {
			Collection<List<WeakReference<AsyncHttpClient>>> httpClientRefCollection = httpclientMap.values();
			if (httpClientRefCollection != null) {
				for (List<WeakReference<AsyncHttpClient>> httpClientRefList : httpClientRefCollection) {
					for (WeakReference<AsyncHttpClient> httpClientRef : httpClientRefList) {
						AsyncHttpClient httpClient = httpClientRef.get();
						if (httpClient != null) {
							httpClient.stopAllRequest(interruptThread);
						}
					}
				}
			}
			httpclientMap.clear();
		}
	}
	
	protected AsyncHttpClient getAsyncHttpClient(Context context, HttpRequestWrapper.HttpPriority priority) {
		AsyncHttpClient httpClient = HttpClientFactory.createHttpClient(priority);
		// A null context skips registration, so the request is not tied to any entry in the map.
		if (context != null) {
			synchronized (httpclientMap) {
				List<WeakReference<AsyncHttpClient>> httpClientRefList = httpclientMap.get(context);
				if (httpClientRefList == null) {
					httpClientRefList = new LinkedList<WeakReference<AsyncHttpClient>>();
					httpclientMap.put(context, httpClientRefList);
				}
				WeakReference<AsyncHttpClient> httpClientRef = new WeakReference<AsyncHttpClient>(httpClient);
				httpClientRefList.add(httpClientRef);	
			}
		}
		return httpClient;
	}
	
	protected SyncHttpClient getSyncHttpClient(Context context) {
		// A new client on every call, stored only as a weak reference, so the map does not keep it
		// alive after the request. It fits the AsyncHttpClient list because SyncHttpClient is a
		// subtype.
		SyncHttpClient httpClient =  new SyncHttpClient();
		if (context != null) {
			synchronized (httpclientMap) {
				List<WeakReference<AsyncHttpClient>> httpClientRefList = httpclientMap.get(context);
				if (httpClientRefList == null) {
					httpClientRefList = new LinkedList<WeakReference<AsyncHttpClient>>();
					httpclientMap.put(context, httpClientRefList);
				}
				WeakReference<AsyncHttpClient> httpClientRef = new WeakReference<AsyncHttpClient>(httpClient);
				httpClientRefList.add(httpClientRef);	
			}
		}
		return httpClient;
	}
	
}
