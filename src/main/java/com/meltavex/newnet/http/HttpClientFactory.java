/*
 * Maps each request priority to a thread pool and to a lazily created, shared AsyncHttpClient
 * bound to that pool. Foreground and normal each run five threads over a LIFOLinkedBlockingDeque
 * with a logging discard-oldest rejection policy. Background runs two threads through
 * Executors.newFixedThreadPool. All three thread factories create threads one step below normal
 * priority. createHttpClient hands out the cached client for a priority, so every caller of that
 * priority shares one client and one pool.
 */
package com.meltavex.newnet.http;

import android.util.Log;

import com.meltavex.newnet.HttpRequestWrapper;
import com.meltavex.newnet.deque.LIFOLinkedBlockingDeque;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpClientFactory {

	private static final String TAG = "HttpClientFactory";
	private static final int FOREGROUND_THREADPOOL_COUNT = 5; //优先级为“前台”的线程数
	private static final int NORMAL_THREADPOOL_COUNT = 5;  //优先级为“普通”的线程数
	private static final int BACKGROUND_THREADPOOL_COUNT = 2;  //优先级为“后台”的线程数
	private static AsyncHttpClient httpClientForBackground;
	private static AsyncHttpClient httpClientForForeground;
	private static AsyncHttpClient httpClientForNormal;


	/**
	 * Core and maximum sizes are equal, so the pool never grows past five threads and the zero
	 * keep-alive has no effect.
	 */
	private static ExecutorService foregroundExecutor = new ThreadPoolExecutor(FOREGROUND_THREADPOOL_COUNT, FOREGROUND_THREADPOOL_COUNT, 0, TimeUnit.MILLISECONDS, new LIFOLinkedBlockingDeque(), new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			// NORM_PRIORITY - 1 gives priority 4, below the default of 5 for ordinary threads.
			thread.setPriority(Thread.NORM_PRIORITY-1);
			return thread;
		}
	},new ThreadPoolExecutor.DiscardOldestPolicy() {
		@Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // The parent policy drops the task at the head of the queue and resubmits the new one,
            // or discards the new one silently if the executor is shut down. The log line follows
            // in either case.
            super.rejectedExecution(r, executor);
            Log.e(TAG, "AsyncHttpClient.executor rejectedExecution(), e:" + executor);
        }
	});
	
	private static ExecutorService normalExecutor = new ThreadPoolExecutor(NORMAL_THREADPOOL_COUNT, NORMAL_THREADPOOL_COUNT, 0, TimeUnit.MILLISECONDS, new LIFOLinkedBlockingDeque(), new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setPriority(Thread.NORM_PRIORITY-1);
			return thread;
		}
	},new ThreadPoolExecutor.DiscardOldestPolicy() {
		@Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            super.rejectedExecution(r, executor);
            Log.e(TAG, "AsyncHttpClient.executor rejectedExecution(), e:" + executor);
        }
	});
	
	/**
	 * Uses the unbounded LinkedBlockingQueue of newFixedThreadPool and its default rejection
	 * handling instead of the deque and policy above.
	 */
	private static ExecutorService backgroundExecutor = Executors.newFixedThreadPool(BACKGROUND_THREADPOOL_COUNT, new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setPriority(Thread.NORM_PRIORITY-1);
			return thread;
		}
	});

	public static ExecutorService getThreadPoolExecutor(HttpRequestWrapper.HttpPriority priority) {
		ExecutorService executor = null;
		// A null priority throws NullPointerException here, as any switch on a null enum does; an
		// unlisted value returns null.
		switch (priority) {
		case Foreground:
			executor = foregroundExecutor;
			break;
		case Normal:
			executor = normalExecutor;
			break;
		case Background:
			executor = backgroundExecutor;
			break;
		default:
			break;
		}
		return executor;
	}
	
	public static AsyncHttpClient createHttpClient(HttpRequestWrapper.HttpPriority priority) {
		return createSingleHttpClient(priority);
	}

	/**
	 * Builds a fresh client on every call, bound to the priority's pool, whereas
	 * createSingleHttpClient reuses one per priority.
	 */
	private static AsyncHttpClient createNormalHttpClient(HttpRequestWrapper.HttpPriority priority) {
		AsyncHttpClient httpClient = new AsyncHttpClient();
		switch (priority) {
			case Foreground:
				httpClient.setThreadPool(foregroundExecutor);
				break;
			case Normal:
				httpClient.setThreadPool(normalExecutor);
				break;
			case Background:
				httpClient.setThreadPool(backgroundExecutor);
				break;
			default:
				break;
		}
		
		return httpClient;
	}
	
	/**
	 * Creates each priority's client on first use and returns that same instance on every later
	 * call; an unlisted priority returns null.
	 */
	private static AsyncHttpClient createSingleHttpClient(HttpRequestWrapper.HttpPriority priority) {
		AsyncHttpClient httpClient = null;
		switch (priority) {
			case Foreground:
				if (httpClientForForeground == null) {
					httpClientForForeground = new AsyncHttpClient();
					httpClientForForeground.setThreadPool(foregroundExecutor);
				}
				httpClient = httpClientForForeground;
				break;
			case Normal:
				if (httpClientForNormal == null) {
					httpClientForNormal = new AsyncHttpClient();
					httpClientForNormal.setThreadPool(normalExecutor);
				}
				httpClient = httpClientForNormal;
				break;
			case Background:
				if (httpClientForBackground == null) {
					httpClientForBackground = new AsyncHttpClient();
					httpClientForBackground.setThreadPool(backgroundExecutor);
				}
				httpClient = httpClientForBackground;
				break;
			default:
				break;
		}
		
		return httpClient;
	}
}
