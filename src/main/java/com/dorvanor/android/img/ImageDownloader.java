/*
 * Downloads URLs into byte arrays on a three-thread pool, then hands each result to a two-thread
 * pool for the callbacks. A connectivity receiver shared by the whole process keeps a network flag
 * and an optional HTTP proxy picked from the APN name. The first instance registers that receiver,
 * and finalize unregisters it once the instance count falls back to zero. A Task subclass supplies
 * success and fail, and download() queues it. Its first run fetches over HTTP, or skips the fetch
 * when offline, then marks itself downloaded and resubmits itself to the result pool, where the
 * second run calls success with the bytes or fail when there are none.
 */
package com.dorvanor.android.img;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.utils.Methods;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class ImageDownloader {
    public static final String TAG = "IMAGE_DOWNLOADER";

    /**
     * Written only by the receiver; it starts true so downloads are tried before the first
     * connectivity broadcast arrives.
     */
    static boolean hasNetwork = true;
    /**
     * Volatile because the receiver writes it on the main thread while download threads read it.
     */
    static volatile HttpHost proxy = null;
    static BroadcastReceiver recv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a connected active network counts; a missing or disconnected one clears
            // hasNetwork and leaves proxy unchanged.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = cm.getActiveNetworkInfo();
            if (activeInfo != null && activeInfo.isConnected()) {
                hasNetwork = true;

                // update proxy
                String apnName = activeInfo.getExtraInfo();
                // Reset before matching so that moving from a proxied APN to Wi-Fi or to an
                // unlisted APN drops the old proxy.
                proxy = null;
                if (apnName != null) {
                    Log.d(TAG, "apn: " + apnName);
                    // Lowercased so APN names match regardless of case; any name not listed here
                    // leaves no proxy.
                    String apn = apnName.toLowerCase();
                    if (apn.equals("cmwap") || apn.equals("uniwap") || apn.equals("3gwap")) {
                        proxy = new HttpHost("10.0.0.172", 80, "http");
                    } else if (apn.equals("ctwap")) {
                        proxy = new HttpHost("10.0.0.200", 80, "http");
                    }
                }
                Log.d(TAG, "proxy: " + proxy);
            } else {
                Log.d(TAG, "no network");
                hasNetwork = false;
            }
        }
    };

    /**
     * Counts live instances; the constructor and finalize both change it only under the class
     * lock.
     */
    static int usingCount = 0;
    static boolean registered = false;
    /**
     * The first instance registers the shared receiver under the class lock, and every instance
     * adds one to usingCount and lets its own pools' threads time out. If no context is available
     * yet, registration is retried by the next constructor.
     */
    public ImageDownloader() {
        synchronized (ImageDownloader.class) {
            if (!registered) {
                Context ctx = TTApplication.getContext();
                if (ctx != null) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    ctx.registerReceiver(recv, filter);
                    registered = true;
                    Log.d(TAG, "register receiver");
                }
            }

            // allowCoreThreadTimeOut needs API level 9, so on older devices the core threads of
            // both pools never time out. The pools are field initializers and already exist when
            // this runs.
            if (Methods.fitApiLevel(Build.VERSION_CODES.GINGERBREAD)) {
                executor.allowCoreThreadTimeOut(true);
                result.allowCoreThreadTimeOut(true);
            }
            ++usingCount;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        synchronized (ImageDownloader.class) {
            --usingCount;
            // Unregisters only if registration happened and a context is available now; otherwise
            // registered stays true.
            if (usingCount == 0 && registered) {
                Context ctx = TTApplication.getContext();
                if (ctx != null) {
                    ctx.unregisterReceiver(recv);
                    registered = false;
                    Log.d(TAG, "unregister receiver");
                }
            }
        }
    }

    /**
     * Non-static, so a Task is created from an ImageDownloader instance and runs on that
     * instance's two pools.
     */
    public abstract class Task implements Runnable {
        public Task(String url) {
            this.url = url;
        }
        public void download() {
            // At most three downloads run at once; further tasks wait in the unbounded queue.
            executor.execute(this);
        }

        @Override
        public void run() {
            // Second pass, on the result pool; anything thrown by success or fail is swallowed
            // without logging.
            if (downloaded) {
                try {
                    if (data == null) {
                        fail();
                    } else {
                        success(data);
                    }
                } catch (Throwable e) {
                }
            } else {
                // Offline: no request is made, data is cleared and the task goes straight to the
                // result pool, whose pass then calls fail().
                if (!hasNetwork) {
                    Log.v(TAG, "cancel download(no network) " + url);
                    data = null;
                } else {
                    Log.v(TAG, "start download " + url);
                    try {
                        // A new client per download; the proxy is read once into a local so one
                        // request uses a single value even if the receiver changes it.
                        HttpClient client = new DefaultHttpClient();
                        HttpHost proxy = ImageDownloader.proxy;
                        if (proxy != null) {
                            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                            Log.v(TAG, "use proxy " + proxy);
                        }
                        // 30 s to connect and 300 s (5 minutes) of read inactivity before the
                        // request fails.
                        client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
                        client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 300000);

                        long start = System.currentTimeMillis();
                        final HttpGet get = new HttpGet(url);
                        Log.d(TAG, "open url " + url);
                        HttpResponse response = client.execute(get);
                        long med = System.currentTimeMillis();
                        HttpEntity entity = response.getEntity();
                        // An error status gives no data, so its page is not taken for an image.
                        if (entity != null && response.getStatusLine().getStatusCode() < 300) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            entity.writeTo(bos);
                            data = bos.toByteArray();
                        }
                        long end = System.currentTimeMillis();
                        // If the entity is null or the status an error, data stays null and this
                        // line throws; the catch only logs it, and the task then reports fail().
                        Log.d("IMAGE_DOWNLOADER_PERF", "GET " + data.length + " bytes consuming " + (end - start)  + "ms," + (med - start) + "," + (end - med) + "," + url);
                        Log.d(TAG, "finish url " + url);
                    } catch (Exception e) {
                        Log.d(TAG, "download url " + url, e);
                    }
                }
                // Set before resubmitting so that the same object, run again on the result pool,
                // takes the callback branch; reached after success, failure and offline alike.
                downloaded = true;
                result.execute(this);
            }
        }

        public abstract void success(byte[] data);
        public abstract void fail();

        boolean downloaded = false;
        byte[] data = null;

        public final String url;
    }

    /**
     * Maximum equals core size, so with unbounded queues these pools never grow past 3 and 2
     * threads; the keep-alive matters only once core timeout is allowed.
     */
    final private ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    final private ThreadPoolExecutor result = new ThreadPoolExecutor(2, 2, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
}
