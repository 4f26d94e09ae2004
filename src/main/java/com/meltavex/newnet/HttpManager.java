package com.meltavex.newnet;

import android.content.Context;

import com.meltavex.newnet.HttpRequestWrapper.HttpPriority;
import com.meltavex.newnet.HttpRequestWrapper.HttpType;
import com.meltavex.newnet.http.HttpClientFactory;
import com.meltavex.newnet.http.HttpClientUtils;

/**
 * 网络请求入口：builds request wrappers and hands them to the clients of
 * {@link HttpClientUtils}.
 */
public class HttpManager {

    private static HttpManager instance;
    private static Context context;

    /**
     * True when responses come through HttpURLConnection, which decodes gzip itself, so the
     * response handler must not decode it again. The Apache client path leaves it false.
     */
    public boolean urlConnectionEnable = false;

    /**
     * Synchronized so that two first callers get the same instance.
     */
    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to create one.
     */
    private HttpManager() {
    }

    /**
     * Keeps the application context, read for network and proxy checks.
     */
    public static void initContext(Context ctx) {
        // Held in a static field for the life of the process, so passing an Activity here would
        // keep it alive.
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * 创建GET请求，调用execute后执行
     */
    public static HttpRequestWrapper get(String url, HttpResponseHandler<?> responseHandler) {
        return new HttpRequestWrapper(HttpType.Get, url).setResponseHandler(responseHandler);
    }

    /**
     * 创建POST请求，调用execute后执行；the body is set with setHttpEntity
     */
    public static HttpRequestWrapper post(String url, HttpResponseHandler<?> responseHandler) {
        return new HttpRequestWrapper(HttpType.Post, url).setResponseHandler(responseHandler);
    }

    /**
     * 创建下载请求：GET whose body the handler writes to savePath
     */
    public static HttpRequestWrapper download(String url, String savePath,
            FileHttpResponseHandler responseHandler) {
        // FileHttpResponseHandler looks the save path up in the request params; without one it
        // drains the body and gives null.
        return new HttpRequestWrapper(HttpType.Get, url).downloadFile(savePath)
                .setResponseHandler(responseHandler);
    }

    /**
     * Stops the requests of every priority pool and of every Context. With interruptThread
     * false, queued requests are dropped and running ones finish; true also interrupts them.
     */
    public static void stopAll(boolean interruptThread) {
        for (HttpPriority priority : HttpPriority.values()) {
            HttpClientFactory.createHttpClient(priority).stopAllRequest(interruptThread);
        }
        HttpClientUtils.getInstance().stopAll(interruptThread);
    }

    /**
     * 异步执行：queued in the thread pool of the wrapper's priority
     */
    public void execute(HttpRequestWrapper requestWrapper) {
        HttpClientUtils.getInstance().execute(requestWrapper);
    }

    /**
     * 同步执行：runs on the calling thread and returns when the handler is done
     */
    public void executeSync(HttpRequestWrapper requestWrapper) {
        HttpClientUtils.getInstance().executeSync(requestWrapper);
    }
}
