/*
 * Loads bitmaps for views from a memory cache, app assets, resources, local files, an on-disk HTTP
 * cache or the network, then reports each result to a Response callback. get() checks the memory
 * cache on the caller's thread and, on a miss or a weaker cached copy, queues getSyncRequest on
 * the shared executor, keyed by view so a newer request for the same view cancels the older one.
 * While loading is paused, tasks for views wait in pendingRequestMap until setPauseState(false)
 * submits them. HTTP loads first look for a disk file named by the MD5 of the lowercased, trimmed
 * URL. Otherwise getNet shares one synchronous download per URL among all waiting callers through
 * the static downloading list, and processDownloadResponse moves the temp file into the cache and
 * notifies each waiter.
 */
package com.dorvanor.android.img;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.meltavex.newnet.FileHttpResponseHandler;
import com.meltavex.newnet.HttpManager;
import com.meltavex.newnet.HttpRequestWrapper;
import com.meltavex.newnet.deque.LinkedBlockingDeque;
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.img.ImageLoaderUtils.BitmapCache;
import com.dorvanor.android.img.ImageLoaderUtils.CropType;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Md5;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("unused")
public abstract class ImageLoader {
	/**
	 * Source codes passed as the from argument of Response.success: memory cache, any local source
	 * (asset, resource, file or disk HTTP cache), or a finished download.
	 */
	public static final int FROM_MEMORY = 0; // 0b0000,0000 Memory
	public static final int FROM_LOCAL = 1; // 0b0000,0001 Local
	public static final int FROM_NET = 2; // 0b0000,0010 Net

	/**
	 * Thresholds on AppInfo.screenResolution used only by getDownloadPhotoType.
	 */
	public static final int IMAGE_TINY = 76800 ;
	public static final int IMAGE_SMALL = 153600 ;
	public static final int IMAGE_LARGE = 384000 ;
	public static final int IMAGE_HIGH = 614400 ;

	/**
	 * Maps the screen resolution to a tier from 0 to 4. The first two bounds are inclusive and the
	 * last two exclusive, so 153600 gives 1, but 384000 gives 3 and 614400 gives 4.
	 */
	public static int getDownloadPhotoType() {
		int mediaType = 0 ;
		int resolution = AppInfo.screenResolution ;
		if (resolution <= IMAGE_TINY)
			mediaType = 0 ;
		else if (resolution <= IMAGE_SMALL)
			mediaType = 1 ;
		else if (resolution < IMAGE_LARGE)
			mediaType = 2 ;
		else if (resolution < IMAGE_HIGH)
			mediaType = 3 ;
		else
			mediaType = 4 ;
		return mediaType ;
	}

	protected static final String TAG = "IMAGE_LOADER";

	/**
	 * Time in milliseconds (30000) a URL download counts as running in getNet; after it, a new
	 * request for the same URL starts its own download.
	 */
	public final static long MAX_DOWNLOAD_WAITTING_TIME = 30*1000 ;
	////////////////////////////////////////////////////////////////////////////////////////////////
	public final static int MAX_HEAD_PHOTO_NUM = 100 ;
	public static boolean mIsDownLoad = true ;

	////////////////////////////////////////////////////////////////////////////////////////////////
	protected boolean DEBUG = false ;

	/**
	 * When true, runTask parks tasks that have a view in pendingRequestMap instead of submitting
	 * them.
	 */
	private AtomicBoolean pauseLoadImage = new AtomicBoolean(false) ;
	/**
	 * Tasks held during a pause, one per view. Insertion order is kept, so setPauseState submits
	 * them in the order they were parked.
	 */
	private Map<View, Runnable> pendingRequestMap = new LinkedHashMap<View, Runnable>() ;
	/**
	 * Futures of submitted tasks, keyed weakly by view so a collected view drops its entry.
	 * Entries stay after a task ends until the view is requested or removed again, and cancelling
	 * a finished future does nothing.
	 */
	private Map<View, Future<?>> processingRequestMap = new WeakHashMap<View, Future<?>>() ;

	/**
	 * Three fixed worker threads shared by every ImageLoader instance. Tasks beyond those queue in
	 * the deque.
	 */
	public final static ExecutorService executor = new ThreadPoolExecutor(3, 3, 0L,
			TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(),
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r);
					// One below normal priority (NORM_PRIORITY 5 gives 4), so image decoding
					// yields to the UI and other normal threads.
					thread.setPriority(Thread.NORM_PRIORITY-1);
					return thread;
				}
			}, new ThreadPoolExecutor.DiscardOldestPolicy() {
		// On rejection, DiscardOldestPolicy drops the oldest queued task and retries this one. The
		// override only adds a log line.
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			super.rejectedExecution(r, e);
			Log.e(TAG, "ImageLoader.executor rejectedExecution(), e:" + e) ;
		}
	});

	////////////////////////////////////////////////////////////////////////////////////////////////

	public abstract Bitmap getMemoryCache(Request request);
	/**
	 * Unlike getMemoryCache, returns the BitmapCache with its cropType, realWidth, realHeight and
	 * sampleSize, which matchRequest needs to judge whether the cached copy is good enough.
	 */
	public abstract BitmapCache getInnerMemoryCache(Request request);

	public abstract void saveMemoryCache(Request request, BitmapCache cache);
	public abstract void clearMemoryCache();

	/**
	 * clear cache that representative by result of {@link Request#path()}
	 * @param request
	 */
	public abstract void clearCachedItem(Request request);

	protected AtomicInteger mCount = new AtomicInteger(1);

	/**
	 * Single-line description for log output. Prints "<null>" for a null request instead of
	 * throwing.
	 */
	protected String requestToString(Request request) {
		return request == null
				? "<null>"
				: String.format("{index =%d, type=%d, resId=%d, allowDownload=%b, path='%s'}",
				request.__index, request.type(), request.resId(), request.allowDownload(), request.path());
	}

	/**
	 * 执行任务，暂停加载时先挂起
	 */
	public void runTask(View holder, Runnable task) {
		// This also cancels a running future for the same view, so at most one task per view is
		// ever pending or tracked.
		removePendingRequest(holder); // 每次调用执行时需要先清除
		// Tasks with no holder run at once even while paused.
		if (holder != null && pauseLoadImage.get()) {
			// 为什么 holder==null 不加入 pending ?
			// 如果没有holder，无法知道 pendingRequest 是否已过期，并且有可能 pendingRequest 会被积压.
			synchronized (pendingRequestMap) {
				pendingRequestMap.put(holder, task);
			}
		} else {
			runTaskImmediately(holder, task);
		}
	}

	/**
	 * Submits to the shared pool. A view's future is recorded so a later request for that view can
	 * cancel it with an interrupt.
	 */
	protected void runTaskImmediately(View holder, Runnable task){
		Future<?> future = executor.submit(task);
		if (holder != null && future != null) {
			synchronized (processingRequestMap) {
				processingRequestMap.put(holder, future);
			}
		}
	}

	/**
	 * Resuming submits every parked task and empties the map under its lock. Pausing only affects
	 * tasks submitted later; running ones continue.
	 */
	public void setPauseState(boolean pause) {
		pauseLoadImage.set(pause);
		if (!pauseLoadImage.get()) {
			synchronized (pendingRequestMap) {
				Set<Map.Entry<View, Runnable>> entrySet = pendingRequestMap
						.entrySet();
				for (Map.Entry<View, Runnable> entry : entrySet) {
					runTaskImmediately(entry.getKey(), entry.getValue());
				}
				pendingRequestMap.clear();
			}
		}
	}

	/**
	 * 同步请求，此函数是阻塞的。
	 * 注意：
	 * 1.在回调中做Ui操作的时候，注意线程问题
	 * 2.此函数不适用于多线程操作，因为是使用 Response 来回调 ，而此 Response 不同的图片都是在图片最初始的线程由（imageLoader）执行的回调
	 * 比如在adapter 中使用，是不可以使用此方法去加载Bitmap的，应该调用另外一个方法
	 * @param request
	 * @param response
	 */
	public boolean getSyncRequest(Request request, Response response){
		// Runs the load on the calling thread. Callbacks fire on that thread unless the Response
		// re-posts them, as UiResponse does.
		if (request == null || response == null)
			return false ;

		boolean ok = false ;

		BitmapCache cache = getInnerMemoryCache(request);
		if (cache != null) {
			// A memory hit is reported even when it does not match, so the caller can show it at
			// once. It is then reloaded below and may receive a second success.
			response.success(cache, FROM_MEMORY);
			if (matchRequest(request, cache)) {
				return true;
			}
		}

		switch (request.type()) {
			// Resources always come from the application context, not from the view's context.
			case Request.TYPE_RESOURCE:
				ok = getResource(TTApplication.getContext().getResources(), request,
						response);
				break;
			case Request.TYPE_FILE:
			case Request.TYPE_FILE_EXACT:
				ok = getFile(request, response);
				break;
			// ok stays false for HTTP types; the outcome arrives only through response.success or
			// response.failed, possibly later from another request's download.
			case Request.TYPE_HTTP:
			case Request.TYPE_HTTP_EXACT:
				getHttp(request, response);
				break;
			case Request.TYPE_ASSET:
				ok = getAsset(request, response);
				break;
			default:
				Log.e(TAG, "get: unknown request type(" + request.type() + ")");
				response.failed();
				break;
		}

		return ok ;
	}

	/**
	 * With no view, the task can't be parked during a pause or cancelled by a later request.
	 */
	public boolean get(Request request, Response response) {
		return this.get(null, request, response) ;
	}

	/**
	 * 先查内存cache，未命中时在线程池中依次从本地文件(sd/rom)或网络加载。
	 */
	public boolean get(View view, Request request, final Response response) {
		// Returns true only for a matching memory hit delivered synchronously; false means a load
		// was scheduled or the arguments were null.
		if (request == null || response == null) {
			return false;
		}
		removePendingRequest(view); // 每次调用执行时需要先清除
		BitmapCache cache = getInnerMemoryCache(request);
		if (cache != null) {
			// A non-matching hit here is delivered again by getSyncRequest when the task runs, so
			// the response may get two memory successes before the full result.
			response.success(cache, FROM_MEMORY);
			// On an exact match the task is never queued; the view's earlier request is already
			// cleared above. A cache that does not match still schedules a full load.
			if (matchRequest(request, cache)) {
				return true;
			}
		}
		// The task repeats the memory check, because another task may have filled the cache by the
		// time this one runs.
		Runnable loadTask = new Runnable() {
			@Override
			public void run() {
				getSyncRequest(request, response);
			}
		};
		runTask(view, loadTask);
		return false;
	}

	/**
	 * A null view is ignored. Both locks are taken one after the other, never nested, so this
	 * can't deadlock against setPauseState.
	 */
	public void removePendingRequest(View view) {
		if (view != null) {
			synchronized (pendingRequestMap) {
				pendingRequestMap.remove(view);
			}
			synchronized (processingRequestMap) {
				Future<?> futureTask = processingRequestMap.remove(view);
				if (futureTask != null) {
					futureTask.cancel(true);
				}
			}
		}
	}

	/**
	 * Cancels every tracked future with interruption and clears both maps. Queued tasks from get
	 * calls without a view are not reached.
	 */
	public void removeAllPendingRequest() {
		synchronized (pendingRequestMap) {
			pendingRequestMap.clear();
		}
		synchronized (processingRequestMap) {
			Collection<Future<?>> futureTasks = processingRequestMap.values();
			for (Future<?> future : futureTasks) {
				future.cancel(true);
			}
			processingRequestMap.clear();
		}
	}

	/**
	 * Opens request.path() inside the assets and decodes it at request.getSize(). Any throwable,
	 * or a null decode, ends in exactly one response.failed().
	 */
	public boolean getAsset(Request request, Response response) {
		assert request != null;
		assert response != null;
		boolean success = false;
		try {
			InputStream inputStream = TTApplication.getContext().getAssets()
					.open(request.path());
			BitmapCache cache = ImageLoaderUtils.decodeInputStreamToCache(
					inputStream, request.getSize());
			if (cache != null) {
				response.success(cache, FROM_LOCAL);
				success = true;
			}
		} catch (Throwable ex) {
			Log.e(TAG, "getAsset throws:", ex);
		}
		if (!success) {
			response.failed();
		}
		return success;
	}

	/**
	 * Decodes request.resId() at request.getSize(). Failure handling is the same as getAsset: log,
	 * then one failed() call.
	 */
	public boolean getResource(Resources resources, Request request,
							   Response response) {
		assert resources != null;
		assert request != null;
		assert response != null;
		boolean success = false;
		try {
			BitmapCache cache = ImageLoaderUtils.decodeResourceToCache(
					resources, request.resId(), request.getSize());
			if (cache != null) {
				response.success(cache, FROM_LOCAL);
				success = true;
			}
		} catch (Throwable ex) {
			Log.e(TAG, "getResource throws:", ex);
		}
		if (!success) {
			response.failed();
		}
		return success;
	}

	/**
	 * Handles TYPE_FILE and TYPE_FILE_EXACT, where path() is a filesystem path.
	 */
	protected boolean getFile(Request request, Response response) {
		assert request != null;
		assert response != null;
		boolean success = false;
		try {
			BitmapCache cache;
			// EXACT decodes without size or crop limits. Otherwise the request's size string and
			// crop type drive the decode.
			if (request.type() == Request.TYPE_FILE_EXACT)
				cache = ImageLoaderUtils.decodeFileExactToCache(request.path());
			else
				cache = ImageLoaderUtils.decodeFileToCache(request.path(),
						request.getSize(), request.getCropType());

			if (cache != null) {
				// The EXIF step runs only for direct file requests, not for bitmaps from the disk
				// HTTP cache.
				cache.bitmap = ImageUtil.processExifTransform(request.path(), cache.bitmap);
			}

			if (cache != null) {
				response.success(cache, FROM_LOCAL);
				success = true;
			}
		} catch (Throwable ex) {
			Log.e(TAG, "getFile throws:", ex);
		}
		if (!success) {
			response.failed();
		}
		return success;
	}

	/**
	 * Reads only the disk cache, with an exact decode. It never downloads and returns null on a
	 * miss.
	 */
	public Bitmap loadLocaleHttpCache(String url) {
		return readHttpFile(url, true);
	}

	/**
	 * Order: disk cache, then the allowDownload check, then network. An exception while reading
	 * the disk cache fails the request without trying the network.
	 */
	private void getHttp(Request request, Response response) {
		assert request != null;
		assert response != null;
		if (DEBUG)
			Log.v(TAG, "getHttp(), request: " + requestToString(request));

		BitmapCache localCached = null;
		try {
			localCached = readInnerHttpFile(request);
		} catch (Throwable t) {
			Log.e(TAG, "getHttp, load local cache", t);
			response.failed();
			return;
		}
		// A recycled or missing bitmap counts as a miss and falls through to the download path.
		if (localCached != null && localCached.bitmap != null
				&& !localCached.bitmap.isRecycled()) {
			response.success(localCached, FROM_LOCAL);
			return;
		}

		if (!request.allowDownload()) {
			response.failed();
			return;
		}
		getNet(request, response);
	}

	/**
	 * Returns null for a null request or on a miss. Exceptions from decoding reach the caller, and
	 * getHttp turns them into failed().
	 */
	protected BitmapCache readInnerHttpFile(Request request) {
		BitmapCache cache = null;

		if (request == null)
			return null ;

		boolean exact = request.type() == Request.TYPE_HTTP_EXACT ;

		File local = null;

		// check /Android/data/package/cache/img
		File extCacheDir = TTApplication.getContext().getExternalCacheDir();
		if (extCacheDir != null) {
			File imgCacheDir = new File(extCacheDir, "img");
			// The file name is the MD5 of the lowercased, trimmed URL, so URLs that differ only in
			// case share one cache file.
			if (imgCacheDir.exists())
				local = new File(imgCacheDir, Md5.toMD5(request.path().toLowerCase().trim()));
		}

		// The internal cache is checked only when the external directory is missing or has no such
		// file.
		if ((local == null || !local.exists())) {
			// check /data/data/cache/img
			File cacheDir = TTApplication.getContext().getCacheDir();
			if (cacheDir != null) {
				File imgCacheDir = new File(cacheDir, "img");
				if (imgCacheDir.exists())
					local = new File(imgCacheDir, Md5.toMD5(request.path()
							.toLowerCase().trim()));
			}
		}

		if (local != null && local.exists()) {
			if (exact)
				cache = ImageLoaderUtils.decodeFileExactToCache(local.getAbsolutePath());
			else
				cache = ImageLoaderUtils.decodeFileToCache(local.getAbsolutePath(),
					request.getSize(), request.getCropType());
		}

		return cache;
	}

	public Bitmap readHttpFile(String url) {
		return readHttpFile(url, true);
	}

	/**
	 * The request is built with allowDownload false. It is only used to name and decode the cache
	 * file, never to download.
	 */
	public Bitmap readHttpFile(String url, boolean exact) {
		Request request = new HttpImageRequest(url, false, exact);
		BitmapCache cache = readInnerHttpFile(request);
		return cache != null ? cache.bitmap : null;
	}

	/**
	 * One caller waiting on a URL download: its request, the URL key, the callback, and the time
	 * after which the URL may be fetched again.
	 */
	public static class DownloadRequest{
		public Request request ;
		public String url ;
		public Response response ;
		public long deadLine ;
	}

	/**
	 * Static, so downloads are shared by every ImageLoader. All access is synchronized on this
	 * list.
	 */
	private final static List<DownloadRequest> downloading = new LinkedList<DownloadRequest>() ;

	/**
	 * Runs from the download callbacks. The file is decoded once, using this request's size and
	 * crop, and that one BitmapCache is given to every waiter for the URL.
	 */
	private void processDownloadResponse(File savedFile, Request request){
		if(DEBUG){
			Log.v(TAG, "processDownloadResponse(), request: " + requestToString(request)
					+", savedFile: " + savedFile);
		}

		final String url = request.path() ;
		BitmapCache cache = null ;
		// A null or missing file, an unknown type, or a decode exception all leave cache null, so
		// every waiter gets failed().
		if (savedFile != null && savedFile.exists()){ // 1 解码
			try {
				switch (request.type()) {
					case Request.TYPE_HTTP:
						cache = ImageLoaderUtils.decodeFileToCache(savedFile.getAbsolutePath(),
								request.getSize(), request.getCropType());
						break;
					case Request.TYPE_HTTP_EXACT:
						cache = ImageLoaderUtils.decodeFileExactToCache(savedFile.getAbsolutePath());
						break;
					default:
						Log.e(TAG, "unknown request type (" + request.type() + "), "+requestToString(request));
						break;
				}
			}catch (Throwable t){
				Log.e(TAG, "net response decode byte array failed", t);
			}
		}

		// 2 遍历 downloading 停止监听此 dr
		List<DownloadRequest> waitingRequests = new ArrayList<DownloadRequest>() ;
		// Waiters are copied out and removed under the lock, and callbacks run after it is
		// released. This keeps caller code out of the lock.
		synchronized (downloading){
			Iterator<DownloadRequest> iterator = downloading.iterator() ;
			while (iterator.hasNext()){
				DownloadRequest dr = iterator.next() ;
				if(url.equals(dr.url)){
					waitingRequests.add(dr) ;
					iterator.remove() ;
					if(DEBUG)
						Log.v(TAG, "processDownloadResponse(), remove DownloadRequest from downloading, request: "+requestToString(dr.request));
				}
			}
		}

		// 3 通知监听此 dr
		if(waitingRequests.size() > 0){
			for(DownloadRequest dr : waitingRequests){
				// The same bitmap object goes to each waiter.
				if(cache != null && cache.bitmap != null && !cache.bitmap.isRecycled()){
					if(dr.response != null)
						dr.response.success(cache, FROM_NET);
				} else {
					if(dr.response != null)
						dr.response.failed();
				}
			}
		}
	}

	/**
	 * Several requests for one URL share one download. Each caller adds a DownloadRequest and only
	 * the first live one downloads. executeSync blocks this pool thread until the download ends.
	 */
	protected void getNet(Request request, final Response response) {
		if(DEBUG)
			Log.v(TAG, "getNet(), request: " + requestToString(request));

		boolean hasDownloadTask = false ;
		synchronized (downloading){
			long now = System.currentTimeMillis() ;
			String requestPath = request.path();
			// An entry counts only if its deadline has not passed. Example: requests at 0 s and 5
			// s share one download (deadline 30 s), but a request at 31 s starts another.
			for(DownloadRequest d : downloading){
				if(requestPath.equals(d.url)){
					if(d.deadLine > now){
						hasDownloadTask = true ;
						break;
					}else{
						// Logs that a stale entry for this URL was found. Stale entries are not
						// removed here and are notified by the next response for the URL.
						Log.v(TAG, "\u8d85\u8fc7\u4e0b\u8f7d\u671f\u9650, \u91cd\u65b0\u4e0b\u8f7d. request:" + requestToString(request)) ;
					}
				}
			}

			//wait 记下这个request
			DownloadRequest dr = new DownloadRequest() ;
			// Added even when another download is running, so this response is notified when that
			// download finishes.
			dr.request = request ;
			dr.url = request.path() ;
			dr.response = response ;
			// 等待期限，过期后同一url允许重新下载
			dr.deadLine = now + MAX_DOWNLOAD_WAITTING_TIME ;
			downloading.add(dr) ;
			if(DEBUG){
				Log.v(TAG, "getNet(), add DownloadRequest to downloading, request: "+requestToString(request));
			}
		}

		if(!hasDownloadTask){
			if(DEBUG){
				Log.d(TAG, "getNet(), start download, "+requestToString(request));
			}

			//没有download task, 启动http下载
			String tempSavePath = getTempFileCachePathFromRequest(request) ;
			// The temp path includes the request's __index so it differs from the final MD5 name.
			// A null path is passed on as is when no cache directory can be made.
			HttpRequestWrapper httpRequest = HttpManager.download(request.path(), tempSavePath,
					new FileHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							if(DEBUG)
								Log.d(TAG, "HttpManager.download--onStart, "+requestToString(request));
						}

						@Override
						public void onProgress(int percent, int byteCount) {
							super.onProgress(percent, byteCount);
						}

						@Override
						public void onSuccess(File content) {
							if(DEBUG)
								Log.d(TAG, "HttpManager.download--onSuccess, "+requestToString(request));

							File savedFile = null ;
							if(content != null){
								// The temp file is renamed to the URL's MD5 name, so later
								// readInnerHttpFile calls find it.
								savedFile = saveTempFile(content, request.path()) ;
							}

							processDownloadResponse(savedFile, request) ;
						}

						@Override
						public void onFailure(Throwable error, File content) {
							super.onFailure(error, content);
							if(DEBUG)
								Log.d(TAG, "HttpManager.download--onFailure, "+requestToString(request));

							// Failure and cancel both pass a null file, which sends failed() to
							// every waiter for the URL.
							processDownloadResponse(null, request) ;
						}

						@Override
						public void onCancel() {
							super.onCancel();
							if(DEBUG)
								Log.d(TAG, "HttpManager.download--onCancel, "+requestToString(request));

							processDownloadResponse(null, request) ;
						}

						@Override
						public void onFinish() {
							super.onFinish();
							if(DEBUG)
								Log.d(TAG, "HttpManager.download--onFinish, "+requestToString(request));
						}



					});
			// Blocks the executor thread, which is one of only three workers.
			httpRequest.executeSync();
		}else{
			if(DEBUG){
				Log.d(TAG, "getNet(), has download task, don't download. "+requestToString(request));
			}
		}
	}

	/**
	 * Empties both img cache directories.
	 */
	public static void clearCache() {
		// check /data/data/cache/img
		File cacheDir = TTApplication.getContext().getCacheDir();
		if (cacheDir != null) {
			File imgCacheDir = new File(cacheDir, "img");
			deleteDir(imgCacheDir);
		}

		// check /Android/data/com.dorvanor.android/cache/img
		File extCacheDir = TTApplication.getContext().getExternalCacheDir();
		if (extCacheDir != null) {
			File imgCacheDir = new File(extCacheDir, "img");
			deleteDir(imgCacheDir);
		}
	}

	/**
	 * Writes to the external cache when its img directory exists or can be created, otherwise to
	 * the internal one, using the same MD5 naming as readInnerHttpFile.
	 */
	public static void saveFile(String url, byte[] data) throws IOException {
		// save /Android/data/com.dorvanor.android/cache/img
		File extCacheDir = TTApplication.getContext().getExternalCacheDir();
		if (extCacheDir != null) {
			File imgCacheDir = new File(extCacheDir, "img");
			if (imgCacheDir.exists() || imgCacheDir.mkdir()) {
				File file = new File(imgCacheDir,
						Md5.toMD5(url.toLowerCase().trim()));
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(data);
				} finally {
					justClose(fos);
				}
				return;
			}
		}

		// save /data/data/cache/img
		File cacheDir = TTApplication.getContext().getCacheDir();
		if (cacheDir != null) {
			File imgCacheDir = new File(cacheDir, "img");
			if (imgCacheDir.exists() || imgCacheDir.mkdir()) {
				File file = new File(imgCacheDir,
						Md5.toMD5(url.toLowerCase().trim()));
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(data);
				} finally {
					justClose(fos);
				}
				return;
			}
		}

		// Reached only when neither cache directory exists nor can be created.
		throw new RuntimeException("no cache dir found(ROM or SD-CARD)");
	}

	/**
	 * Close errors are swallowed so they can't replace an exception from the write in saveFile.
	 */
	private static void justClose(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/**
	 * Recursively deletes files. The directories themselves, including dir, are left in place.
	 */
	private static void deleteDir(File dir) {
		try {
			if (dir == null || !dir.isDirectory()) {
				return;
			}
			File[] files = dir.listFiles();
			if (files == null) {
				return;
			}
			for (File file : files) {
				if (file != null) {
					// A null or unreadable listing ends the walk for that directory.
					if (file.isDirectory())
						deleteDir(file);
					else
						file.delete();
				}
			}
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError during a large listing is caught so clearing the cache does not
			// crash the app.
			e.printStackTrace();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	private static String getFileCachePathFromUrl(String url){
		// save /Android/data/com.dorvanor.android/cache/img
		File extCacheDir = TTApplication.getContext().getExternalCacheDir();
		// Builds the final cache path for a URL, creating the img directory if needed. Returns
		// null when neither storage yields a directory.
		if (extCacheDir != null) {
			File imgCacheDir = new File(extCacheDir, "img");
			if (imgCacheDir.exists() || imgCacheDir.mkdir()) {
				File file = new File(imgCacheDir,
						Md5.toMD5(url.toLowerCase().trim()));
				return file.getAbsolutePath() ;
			}
		}

		// save /data/data/cache/img
		File cacheDir = TTApplication.getContext().getCacheDir();
		if (cacheDir != null) {
			File imgCacheDir = new File(cacheDir, "img");
			if (imgCacheDir.exists() || imgCacheDir.mkdir()) {
				File file = new File(imgCacheDir,
						Md5.toMD5(url.toLowerCase().trim()));
				return file.getAbsolutePath() ;
			}
		}

		return null ;
	}

	private static String getTempFileCachePathFromRequest(Request request){
		String requestPath = request.path() ;
		// save /Android/data/com.dorvanor.android/cache/img
		File extCacheDir = TTApplication.getContext().getExternalCacheDir();
		if (extCacheDir != null) {
			File imgCacheDir = new File(extCacheDir, "img");
			if (imgCacheDir.exists() || imgCacheDir.mkdirs()) {
				// Uses mkdirs, so the parent cache directory is created too if it is missing.
				File file = new File(imgCacheDir,
						"temp_"+request.__index+"_" + Md5.toMD5(requestPath.toLowerCase().trim()));
				return file.getAbsolutePath() ;
			}
		}

		// save /data/data/cache/img
		File cacheDir = TTApplication.getContext().getCacheDir();
		if (cacheDir != null) {
			File imgCacheDir = new File(cacheDir, "img");
			if (imgCacheDir.exists() || imgCacheDir.mkdirs()) {
				File file = new File(imgCacheDir,
						"temp_"+request.__index+"_" + Md5.toMD5(requestPath.toLowerCase().trim()));
				return file.getAbsolutePath() ;
			}
		}

		return null ;
	}

	// 缓存的图片以md5命名
	private static File saveTempFile(File tempSaveFile,String url){
		// Returns null when no temp file exists, so processDownloadResponse reports failure.
		File file = null ;

		if(tempSaveFile != null && tempSaveFile.exists()){
			String savePath = getFileCachePathFromUrl(url);
			file = new File(savePath);
			// An older cache file is deleted first so the rename can take its name. The result of
			// renameTo is not checked.
			file.delete() ;

			tempSaveFile.renameTo(file) ;
		}

		return file ;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public abstract static class Request {
		/**
		 * Exact types decode the whole image and skip the size and crop settings.
		 */
		public final static int TYPE_ASSET = 1; //0b0000,0001 asset
		public final static int TYPE_RESOURCE = 2; //0b0000,0010 resource
		public final static int TYPE_FILE = 3; //0b0000,0011 file
		public final static int TYPE_HTTP = 5; //0b0000,0101 http
		public final static int TYPE_FILE_EXACT = 4; //0b0000,0100 file
		public final static int TYPE_HTTP_EXACT = 6; //0b0000,0110 http

		public abstract int type();

		public abstract int resId();

		public abstract String path();

		public abstract boolean allowDownload();

		/**
		 * Crop and size feed decoding and matchRequest. The defaults are CROP_HEAD and
		 * ImageLoaderUtils.defaultSize().
		 */
		protected CropType __cropType = CropType.CROP_HEAD ;
		public void setCropType(CropType cropType) {
			__cropType = cropType ;
		}
		public CropType getCropType(){
			return __cropType;
		}

		protected String __size = ImageLoaderUtils.defaultSize() ;
		public void setSize(int width, int height){
			__size = ImageLoaderUtils.formatSize(width, height) ;
		}
		public void setSize(String size){
			__size = size ;
		}
		public String getSize(){
			return __size ;
		}

		/**
		 * Shown in logs and used in temp download file names.
		 */
		protected int __index = -1;

		protected boolean __quickResponse = true ;
		public void setQuickResponse(boolean b){
			__quickResponse = b ;
		}
		public boolean isQuickResponseEnable(){
			return __quickResponse ;
		}

		protected boolean __multiResponse = true;
		public void setMultiResponse(boolean b){
			__multiResponse = b;
		}
		public boolean isMultiResponseEnable(){
			return __multiResponse;
		}
	}

	/**
	 * Judges whether a cached bitmap can satisfy the request without reloading. With
	 * multi-response off, any non-null cache matches.
	 */
	private boolean matchRequest(Request request, BitmapCache cache) {
		if (cache == null)
			return false ;

		if (request.isMultiResponseEnable()) {
			// A cache decoded with CROP_NOTHING fits any crop. Otherwise the crop types must be
			// equal.
			if (cache.cropType != CropType.CROP_NOTHING
					&& cache.cropType != request.getCropType())
				return false;
			int needSampleSize = ImageLoaderUtils.calcuteSampleSize(
					cache.realWidth, cache.realHeight, request.getSize());
			// The cache is too coarse if this request needs a smaller sample size. Example: cached
			// at sampleSize 4 with 2 needed gives no match and a reload; needing 4 or 8 matches.
			if (needSampleSize < cache.sampleSize)
				return false;
		}
		return true;
	}

	/**
	 * Plain file request: TYPE_FILE, never downloads, decoded with size and crop.
	 */
	public static class LocalImageRequest extends Request {

		public String path;

		public LocalImageRequest(String localImagePath) {
			super();
			path = localImagePath;
		}

		@Override
		public int type() {
			return TYPE_FILE;
		}

		@Override
		public int resId() {
			return 0;
		}

		@Override
		public String path() {
			return path;
		}

		@Override
		public boolean allowDownload() {
			return false;
		}

	}

	/**
	 * Reuses HttpImageRequest storage but routes to getFile, so url must be a local path.
	 */
	public static class FileImageRequest extends HttpImageRequest {
		public FileImageRequest(String url, boolean allowDownload) {
			super(url, allowDownload);
			type = TYPE_FILE;
		}

		public FileImageRequest(String url, boolean allowDownload, boolean saveExact) {
			super(url, allowDownload, saveExact);
			type = saveExact ? TYPE_FILE_EXACT : TYPE_FILE;
		}
	}

	/**
	 * type is set once in the constructor, and the accessors are final so subclasses can only
	 * change it through the field.
	 */
	public static class HttpImageRequest extends Request {
		protected final String url;
		protected final boolean allowDownload;
		protected int type;


		public HttpImageRequest(String url, boolean allowDownload) {
			super();
			assert url != null;
			this.url = url;
			this.allowDownload = allowDownload;
			type = TYPE_HTTP;
		}

		public HttpImageRequest(String url, boolean allowDownload, boolean saveExact) {
			super();
			assert url != null;
			this.url = url;
			this.allowDownload = allowDownload;
			type = saveExact ? TYPE_HTTP_EXACT : TYPE_HTTP;
		}

		@Override
		public final int type() {
			return type;
		}

		@Override
		public final int resId() {
			return 0;
		}

		@Override
		public final String path() {
			return url;
		}

		@Override
		public final boolean allowDownload() {
			return allowDownload;
		}

	}

	/**
	 * Callback for a load. A request may receive success more than once (memory, then local or
	 * net), or failed.
	 */
	public abstract static class Response {
		public abstract void success(Bitmap bitmap);

		/**
		 * Unwraps the cache. A missing or recycled bitmap turns into failed(), so subclasses only
		 * see usable bitmaps.
		 */
		public void success(BitmapCache bitmapCache, int from){
			if (bitmapCache != null && bitmapCache.bitmap != null
					&& !bitmapCache.bitmap.isRecycled()) {
				success(bitmapCache.bitmap);
			} else {
				failed();
			}
		}

		public abstract void failed();
	}

	/**
	 * Delivers bitmaps on a UI thread. The deprecated constructor posts through the given view
	 * while it is still alive.
	 */
	public abstract static class UiResponse extends Response {
		protected WeakReference<View> toChange = null;

		public UiResponse() {
			toChange = null;
		}

		@Deprecated
		public UiResponse(View toChange) {
			if (toChange != null) {
				this.toChange = new WeakReference<View>(toChange);
			} else {
				this.toChange = null;
			}
		}


		/**
		 * Compared with the current thread's id. On a match uiSuccess runs inline, otherwise it is
		 * posted.
		 */
		private static long mainThreadId = 0 ;

		public abstract void uiSuccess(Bitmap bitmap);

		/**
		 * final, so subclasses implement uiSuccess instead.
		 */
		public final void success(final Bitmap bitmap) {
			long currentThreadId = Thread.currentThread().getId() ;
			if(currentThreadId == mainThreadId){
				uiSuccess(bitmap) ;
			}else{
				View toChange = (this.toChange == null) ? null : this.toChange.get();

				Runnable task = new Runnable() {
					@Override
					public void run() {
						uiSuccess(bitmap);
					}
				};
				// If the weakly held view was collected, the application handler is used, so
				// uiSuccess still runs.
				if (toChange == null) {
					TTApplication.getApplicationHandler().post(task);
				} else {
					toChange.post(task);
				}
			}
		}
	}

	/**
	 * Carries a tag fixed at construction alongside a UI response.
	 */
	public abstract static class TagUiResponse<T> extends UiResponse {
		private final T tag ;
		public TagUiResponse(T tag){
			super() ;
			this.tag = tag ;
		}

		public TagUiResponse(T tag, View toChange){
			super(toChange) ;
			this.tag = tag ;
		}
	}

	/**
	 * Passes the tag fixed at construction along with each bitmap, so one response class can serve
	 * several targets.
	 */
	public abstract static class TagResponse<T> extends Response {
		private final T tag ;
		public TagResponse(T tag){
			this.tag = tag ;
		}

		@Override
		public final void success(Bitmap bitmap) {
			this.success(bitmap, tag) ;
		}

		protected abstract void success(Bitmap bitmap, T tag) ;
	}
}
