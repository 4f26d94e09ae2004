/*
 * Provides a process-wide image loader whose single instance owns an LRU memory cache of
 * RecyclingBitmapDrawable entries, keyed by strings built from a uri and its LoadOptions. A
 * loadImage call first tries cheap answers: an empty uri, a view already showing the same valid
 * image, a memory hit, or an inline drawable resource. Only then does it build a
 * RecyclingLoadImageEngine task, running it inline for syncFlag or submitting it to one of two
 * shared thread pools. Results reach callers through ImageLoadingListener callbacks, with
 * emptyListener standing in when none is given. The static helpers all reach the cache through
 * getInstance().
 */
package com.dorvanor.android.img.recycling;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.meltavex.newnet.deque.LinkedBlockingDeque;
import com.dorvanor.android.img.recycling.drawable.IRecyclingDrawable;
import com.dorvanor.android.img.recycling.drawable.RecyclingBitmapDrawable;
import com.dorvanor.android.img.recycling.view.RecyclingImageView;
import com.dorvanor.android.utils.Methods;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecyclingImageLoader {

    /**
     * Holder class: the instance is created on the first getInstance() call, and JVM class
     * initialization makes that creation happen once even across threads.
     */
    private static class SingletonCreator {
        private static final RecyclingImageLoader instance = new RecyclingImageLoader();
    }

    /**
     * Keys are memory keys built from uri and options; values carry a cached mark while they sit
     * here.
     */
    private LruCache<String, RecyclingBitmapDrawable> memoryCache;

    /**
     * 空的ImageLoadingListener，防止空指针
     */
    public static final ImageLoadingListener emptyListener = new BaseImageLoadingListener();

    public static final HashSet<SoftReference<Bitmap>> reusableBitmaps;

    static {
        reusableBitmaps = new HashSet<SoftReference<Bitmap>>();
    }

    /**
     * Three-thread pool for loads that target a view, with threads just below normal priority. On
     * rejection, DiscardOldestPolicy drops the oldest queued task and retries the new one, and
     * then the rejection is logged.
     */
    public static final ExecutorService executor = new ThreadPoolExecutor(3, 3, 60000, TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    }, new ThreadPoolExecutor.DiscardOldestPolicy() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            super.rejectedExecution(r, e);
            Log.e("IMAGE_LOADER", "ImageLoader.executor rejectedExecution(), e:" + e);
        }
    });

    /**
     * Single-thread pool used by loadImage for loads with no target view, so those queue apart
     * from view loads and never occupy the three view threads.
     */
    public static final ExecutorService prepareExecutor = new ThreadPoolExecutor(1, 1, 100, TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    }, new ThreadPoolExecutor.DiscardOldestPolicy() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            super.rejectedExecution(r, e);
            Log.e("IMAGE_LOADER", "ImageLoader.prepareExecutor rejectedExecution(), e:" + e);
        }
    });

    /**
     * 获取全局ImageLoader实例
     */
    public static RecyclingImageLoader getInstance() {
        return SingletonCreator.instance;
    }

    /**
     * 限制外部构造，单例
     */
    private RecyclingImageLoader() {
        init();
    }

    private void init() {
        memoryCache = new LruCache<String, RecyclingBitmapDrawable>(
                RecyclingUtils.getMemCacheSizePercent(0.25f)) {
            @Override
            protected void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue,
                    RecyclingBitmapDrawable newValue) {
                // LruCache calls this on eviction, explicit remove, evictAll and replacement by
                // put, so the drawable's cached mark is cleared whenever it leaves the cache.
                oldValue.setIsCached(false);
            }

            @Override
            protected int sizeOf(String key, RecyclingBitmapDrawable value) {
                // Integer division gives whole kilobytes: 1,048,576 bytes gives 1024, while 800
                // bytes gives 0, which is raised to 1 so every entry uses some capacity.
                int bitmapSize =  RecyclingUtils.getBitmapSize(value) / 1024;
                Log.v("memcache","bitmapSize="+ bitmapSize+
                	"  ,mMemoryCache Size="+memoryCache.size());
                if (bitmapSize == 0) {
                    bitmapSize = 1;
                }
                return bitmapSize;
            }
        };
    }

    /**
     * 添加一张图片到内存缓存
     * 
     * @param key
     *            lru缓存中的键
     * @param value
     *            RecyclingBitmapDrawable
     */
    public static void addBitmapToCache(String key, RecyclingBitmapDrawable value) {
        // Null values are ignored; a value already stored under the same key is replaced and
        // unmarked through entryRemoved during put.
        if (getInstance().memoryCache != null && value != null) {
            value.setIsCached(true);
            getInstance().memoryCache.put(key, value);
        }
    }

    /**
     * 根据uri和参数从内存中获取图片
     * 
     * @return 有效的RecyclingBitmapDrawable，没有则返回null
     */
    public static RecyclingBitmapDrawable getMemoryCache(String uri, LoadOptions options) {
        if (!TextUtils.isEmpty(uri)) {
            String key = RecyclingUtils.getMemoryCacheKey(uri, options);
            RecyclingBitmapDrawable bitmapDrawable = getInstance().memoryCache.get(key);
            // An entry that is present but no longer valid is reported as a miss, although it
            // stays in the cache.
            if (bitmapDrawable != null && bitmapDrawable.isValid()) {
                return bitmapDrawable;
            }
        }
        return null;
    }

    /**
     * 从内存中获取图片,外部需要保证uri和参数生成的key是对应的
     */
    public static RecyclingBitmapDrawable getMemoryCache(String memoryKey) {
        if (!TextUtils.isEmpty(memoryKey)) {
            RecyclingBitmapDrawable bitmapDrawable = getInstance().memoryCache.get(memoryKey);
            if (bitmapDrawable != null && bitmapDrawable.isValid()) {
                return bitmapDrawable;
            }
        }
        return null;
    }

    /**
     * 从内存缓存中移除图片
     */
    public static void removeMemoryCache(String memoryKey) {
        if (!TextUtils.isEmpty(memoryKey)) {
            // The drawable's uri is cleared before removal because views may still display it;
            // checkCurrentDrawableNeedReload then finds no match for any non-empty request uri and
            // reloads.
            RecyclingBitmapDrawable bitmapDrawable = getInstance().memoryCache.get(memoryKey);
            if (bitmapDrawable != null) {
                // 清空uri，使其不再与任何uri匹配
                bitmapDrawable.setUri("");
            }
            getInstance().memoryCache.remove(memoryKey);
        }
    }

    /**
     * 获取缩略图
     */
    public static RecyclingBitmapDrawable getThumbnailCache(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        // Uses the raw uri as the key rather than one built with options, and returns the entry
        // without the validity check the other lookups apply.
        return getInstance().memoryCache.get(uri);
    }

    /**
     * 清除内存缓存
     */
    public static void clearMemoryCache() {
        // evictAll unmarks every entry through entryRemoved; System.gc() only requests a
        // collection.
        getInstance().memoryCache.evictAll();
        System.gc();
    }

    /**
     * 取消该imageView对应的下载请求
     */
    public static void cancelImageLoadTask(final RecyclingImageView imageView) {
        if (imageView != null) {
            RecyclingLoadImageEngine.cancelDisplayTaskFor(imageView);
        }
    }

    public static void loadImage(final String uri) {
        // Default options have createMemory set, so these shortcuts must also be called on the UI
        // thread.
        loadImage(null, uri, null, null);
    }

    public static void loadImage(final RecyclingImageView imageView, final String uri) {
        loadImage(imageView, uri, null, null);
    }

    /**
     * 加载图片
     * 
     * @return 异步加载时的Future，其他情况返回null
     */
    public static Future<?> loadImage(final RecyclingImageView imageView, String uri, LoadOptions options, ImageLoadingListener listener) {
        Log.v("IMAGE_LOADER", "RecyclingImageLoader.loadImage(), uri:" + uri);

        // Null options and listener are replaced with defaults, so every later step and callback
        // can rely on non-null values.
        if (options == null) {
            options = LoadOptions.defaultOption();
        }
        if (listener == null) {
            listener = emptyListener;
        }
        if (options.createMemory && !Methods.isUIThread()) {
            throw new RuntimeException("loadImage() must be called in UI thread");
        }

        // The start callback fires before any early return, including the empty-uri failure.
        listener.onLoadingStarted(uri, imageView, options);

        // 先设置为空
        RecyclingLoadImageEngine.prepareDisplayTaskFor(imageView, "");
        // a.若地址为空，立即返回失败
        if (TextUtils.isEmpty(uri)) {
            RecyclingLoadImageEngine.cancelDisplayTaskFor(imageView);
            // A null failReason is passed here; with BaseImageLoadingListener the view then shows
            // imageOnFail or is cleared.
            listener.onLoadingFailed(uri, imageView, options, null);
            return null;
        }
        // b.检查当前imageView显示的Drawable是否和当前的uri匹配
        if (imageView != null) {
            // If the view already shows a valid drawable whose uri equals this uri, this returns
            // false, so the current drawable is reported as complete and nothing is loaded or
            // cached again.
            if (!checkCurrentDrawableNeedReload(imageView, uri)) {
                Log.v("IMAGE_LOADER", "not need reload, uri:" + uri);

                // 同步逻辑，强制传true
                listener.onLoadingComplete(uri, imageView, options, imageView.getDrawable(), true);
                return null;
            }
        }
        // c.先判断，内存是否可以获取到
        String memoryKey = RecyclingUtils.getMemoryCacheKey(uri, options);
        RecyclingBitmapDrawable drawable = getMemoryCache(memoryKey);
        // A memory hit is only handed to the listener; the listener is what puts it on the view,
        // as BaseImageLoadingListener does.
        if (drawable != null) {
            listener.onLoadingComplete(uri, imageView, options, drawable, true);
            return null;
        }
        // d.同步加载drawable资源 (with no view, the task below loads it)
        RecyclingUtils.Scheme urlType = RecyclingUtils.Scheme.ofUri(uri);
        // Only drawable-scheme uris are loaded inline here; other schemes with syncFlag still go
        // through the task, run on this thread below.
        if (imageView != null && options.syncFlag
                && RecyclingUtils.Scheme.DRAWABLE == urlType) {
            String drawableIdString = RecyclingUtils.Scheme.DRAWABLE.crop(uri);
            loadLocalResSync(imageView, RecyclingUtils.parseWrapResIdString(drawableIdString), options);
            // 同步逻辑，强制传true
            listener.onLoadingComplete(uri, imageView, options, imageView.getDrawable(), true);
            return null;
        }
        // 设置stub显示
        if (imageView != null && options.stubImage > 0) {
            // The stub is set only after every shortcut has failed, so a cache hit never shows the
            // placeholder.
            imageView.setImageResource(options.stubImage);
        }
        // e.执行加载任务，同步直接运行，异步加入线程池
        RecyclingLoadImageEngine.prepareDisplayTaskFor(imageView, memoryKey);
        // The view was just registered with the real memoryKey, replacing the empty key set at the
        // start, before the task is built.
        Runnable task = new RecyclingLoadImageEngine(imageView, uri, options, listener, memoryKey);
        if (options.syncFlag) {
            task.run();
            return null;
        }
        // Only this path returns a Future: view loads go to the three-thread executor, view-less
        // loads to the single-thread prepareExecutor.
        return imageView != null ? executor.submit(task) : prepareExecutor.submit(task);
    }

    /**
     * 同步加载本地图片资源，使用内存缓存
     */
    public static void loadLocalResSync(final RecyclingImageView imageView, int resId, LoadOptions options) {
        Log.v("IMAGE_LOADER", "RecyclingImageLoader.loadLocalResSync(), resId:" + resId);

        // Non-positive ids return silently, before the UI-thread check.
        if (resId <= 0) {
            return;
        }
        // 同步逻辑
        if (!Methods.isUIThread()) {
            throw new RuntimeException("loadLocalResSync() must be called in UI thread");
        }
        // The resource is addressed through a drawable-scheme uri so it shares the cache key
        // format and the current-drawable check used by loadImage.
        String uri = RecyclingUtils.Scheme.DRAWABLE.wrap(RecyclingUtils.wrapResIdString(resId));
        // imageView must be non-null, since it is dereferenced here; options are defaulted only
        // inside this branch, where they are first needed.
        if (checkCurrentDrawableNeedReload(imageView, uri)) {
            if (options == null) {
                options = LoadOptions.defaultOption();
            }
            // 先判断，内存是否可以获取到
            String memoryKey = RecyclingUtils.getMemoryCacheKey(uri, options);
            Drawable drawable = getMemoryCache(memoryKey);
            if (drawable == null) {
                drawable = RecyclingUtils.decodeLocalDrawable(imageView.getContext(), uri, options);
                // Only RecyclingBitmapDrawable results are cached; any other drawable type is
                // shown but decoded again on the next call.
                if (drawable instanceof RecyclingBitmapDrawable) {
                    addBitmapToCache(memoryKey, (RecyclingBitmapDrawable) drawable);
                }
            }
            // The fallback follows the same imageOnFail rules as
            // BaseImageLoadingListener.onLoadingFailed, but no listener is involved.
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            } else if (options.imageOnFail > 0) {
                imageView.setImageResource(options.imageOnFail);
            } else if (options.imageOnFail == 0) {
                imageView.setImageBitmap(null);
            }
        }
    }

    /**
     * 同步加载远端图片资源
     * 
     * @param imageView
     * @param resId
     *            本地资源ID
     * @param options
     * @param remotePackageName
     *            远端包名
     * @param selfRes
     *            本地Resources
     * @param remoteRes
     *            远端Resources
     */
    public static void loadRemoteResSync(final RecyclingImageView imageView, int resId, LoadOptions options, String remotePackageName, Resources selfRes, Resources remoteRes) {
        if (resId <= 0) {
            return;
        }
        if (!Methods.isUIThread()) {
            throw new RuntimeException("loadLocalResSync() must be called in UI thread");
        }
        // 获取本地的资源名称，再获取远端同名资源ID
        String rsName = selfRes.getResourceEntryName(resId);
        int remoteId = remoteRes.getIdentifier(rsName, "drawable", remotePackageName);
        String uri = RecyclingUtils.Scheme.DRAWABLE.wrap(RecyclingUtils.wrapResIdString(remoteId, remotePackageName));
        if (checkCurrentDrawableNeedReload(imageView, uri)) {
            if (options == null) {
                options = LoadOptions.defaultOption();
            }
            // 先判断，内存是否可以获取到
            String memoryKey = RecyclingUtils.getMemoryCacheKey(uri, options);
            Drawable drawable = getMemoryCache(memoryKey);
            if (drawable == null) {
                try {
                    drawable = RecyclingUtils.decodeRemoteDrawable(uri, options, remoteRes);
                    if (drawable instanceof RecyclingBitmapDrawable) {
                        addBitmapToCache(memoryKey, (RecyclingBitmapDrawable) drawable);
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            } else if (options.imageOnFail > 0) {
                imageView.setImageResource(options.imageOnFail);
            } else if (options.imageOnFail == 0) {
                imageView.setImageBitmap(null);
            }
        }
    }

    /**
     * Returns false only when the view holds a valid IRecyclingDrawable whose uri equals uri; a
     * null drawable, another drawable type, an invalid drawable or a different uri all return
     * true. Both imageView and uri must be non-null, since both are dereferenced.
     */
    public static boolean checkCurrentDrawableNeedReload(final RecyclingImageView imageView, String uri) {
        // 检查当前imageView显示的Drawable是否和当前的uri匹配
        Drawable currentDrawable = imageView.getDrawable();
        // 存在其他类型的drawable
        if (currentDrawable != null) {
            if (currentDrawable instanceof IRecyclingDrawable) {
                if (((IRecyclingDrawable) currentDrawable).isValid()) {
                    String currentUri = ((IRecyclingDrawable) currentDrawable).getUri();
                    if (uri.equals(currentUri)) {
                        // 地址匹配，且有效不需要刷新
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
}
