/*
 * Runs one image load on a worker thread, first blocking while loading is paused and dropping out
 * if the target view now wants a different image. Tasks with the same memory key and option key
 * are merged: the first task to register in mapEngines does the decode and the later ones only
 * join its set. The decode is chosen by URI scheme under a per-URI lock. A RecyclingBitmapDrawable
 * result is put in the memory cache, and exceptions are mapped to a FailType. Each still-valid
 * engine in the set then gets one callback on its calling thread, through uiHandler if the task
 * was built on the UI thread. The static view-to-key map must be filled by prepareDisplayTaskFor
 * before the task runs, because a view whose entry differs from the task's memory key counts as
 * reused.
 */
package com.dorvanor.android.img.recycling;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import com.dorvanor.android.img.ReducableImageUtil;
import com.dorvanor.android.img.recycling.drawable.RecyclingBitmapDrawable;
import com.dorvanor.android.img.recycling.view.RecyclingImageView;
import com.dorvanor.android.utils.Methods;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 加载图片的任务类
 */
public class RecyclingLoadImageEngine implements Runnable
{
	/**
	 * The %s receives the uri; the exception thrown with it is caught in run() and reported as
	 * UNKNOWN.
	 */
	private final static String ERROR_UNSUPPORTED_SCHEME = "UIL doesn't support scheme(protocol) by default [%s]. You should implement this support yourself (BaseImageDownloader.getStreamFromOtherSource(...))";
	// 视图对应记忆缓存的key
	protected final static Map<Integer, String> cacheKeysForImageViews = Collections.synchronizedMap(new HashMap<Integer, String>());

	// 每个uri对应的下载锁
	protected final static Map<String, ReentrantLock> uriLocks = new WeakHashMap<String, ReentrantLock>();
	/**
	 * Also serves as the monitor that waitIfPaused waits on and resume notifies.
	 */
	protected static final AtomicBoolean paused = new AtomicBoolean(false);

	// 正在下载中的任务
	private static final Map<String, Set<RecyclingLoadImageEngine>> mapEngines = new WeakHashMap<String, Set<RecyclingLoadImageEngine>>();

	/**
	 * Only tasks that reach waitIfPaused afterwards are held; tasks already past it keep running.
	 */
	public static void pause()
	{
		paused.set(true);
	}

	public static void resume()
	{

		synchronized (paused)
		{
			// Clearing and notifying under the same monitor the waiters hold makes every waiter
			// re-check the flag and continue.
			paused.set(false);
			paused.notifyAll();
		}
	}

	private final String uri;
	protected final RecyclingImageView imageView;
	protected final LoadOptions options;
	protected final ImageLoadingListener listener;
	//
	private final String memoryKey;// 保存内存标识
	/**
	 * Different options give different engine keys for one uri, so this lock still serializes
	 * their decodes of that uri.
	 */
	private final ReentrantLock loadFromUriLock; // 保证同一时间内，本url只在一个线程下载
	protected final Handler uiHandler; // 回调handler

	public RecyclingLoadImageEngine(RecyclingImageView imageView, String uri, LoadOptions options, ImageLoadingListener listener, String memKey)
	{
		this.imageView = imageView;
		this.uri = uri;
		this.options = options;
		this.listener = listener;
		this.memoryKey = memKey;
		loadFromUriLock = getLockForUri(uri);

		// On the UI thread callbacks are posted back through this handler; otherwise it stays null
		// and runOnCallThread runs them inline on the worker.
		if (Methods.isUIThread())
		{
			uiHandler = new Handler();
		}
		else
		{
			uiHandler = null;
		}
	}

	@Override
	public void run()
	{

		// True when interrupted while paused or when the view was reused; the task then returns
		// before registering, so no load callbacks follow.
		if (waitIfPaused())
			return;

		String engineKey = getEngineKey(this);
		synchronized (mapEngines)
		{
			Set<RecyclingLoadImageEngine> engines = mapEngines.get(engineKey);
			// Another engine is already loading this key, so this one only joins the set and
			// relies on that engine to deliver the result.
			if (engines != null)
			{
				engines.add(this);
				return;
			}
			else
			{
				engines = new HashSet<RecyclingLoadImageEngine>();
				engines.add(this);
				mapEngines.put(engineKey, engines);
			}
		}

		loadFromUriLock.lock();
		Drawable drawable = null;

		FailReason.FailType result = FailReason.FailType.SUCCESS;
		Throwable failCause = null;
		// 从路径中获取图像
		try
		{
			
			RecyclingUtils.Scheme urlType = RecyclingUtils.Scheme.ofUri(uri);
			switch(urlType){
			case HTTP:
			case HTTPS:
				// Only the HTTP and HTTPS branch receives uiHandler and the listener.
				drawable = RecyclingUtils.decodeHttpToDrawable(uri, options, uiHandler, listener);
				break;
			case FILE:
				// Percent-escapes are decoded before the string is used as a file path.
				String strPath = Uri.decode(uri);
				drawable =RecyclingUtils.decodeFileToDrawable(strPath, options);
				break;
			case CONTENT:
				// Contact URIs get their stream from a separate helper.
				if(uri.startsWith("content://com.android.contacts/contacts")){
					drawable =  RecyclingUtils.decodeInputStreamToDrawable(uri, RecyclingUtils.getStreamFromContentToContact(uri), options);
				}else{
					drawable =  RecyclingUtils.decodeInputStreamToDrawable(uri, RecyclingUtils.getStreamFromContent(uri), options);
				}
				break;
			case ASSETS:
				drawable =  RecyclingUtils.decodeInputStreamToDrawable(uri, RecyclingUtils.getStreamFromAssets(uri), options);
				break;
			case DRAWABLE:
				drawable = RecyclingUtils.decodeLocalDrawable(uri, options);
				break;
			case UNKNOWN:
			default:
				throw new UnsupportedOperationException(String.format(ERROR_UNSUPPORTED_SCHEME, uri));
			}

			if (drawable != null)
			{
				// Other drawable types are returned to listeners but are not cached. The cache add
				// goes through runOnCallThread, so if it is posted it may run after the callbacks
				// below.
				if (drawable instanceof RecyclingBitmapDrawable)
				{
					final RecyclingBitmapDrawable finalBitmapDrawable = (RecyclingBitmapDrawable) drawable;
					runOnCallThread(new Runnable()
					{
						@Override
						public void run()
						{
							RecyclingImageLoader.addBitmapToCache(memoryKey, finalBitmapDrawable);
						}
					});

				}
			}
		}
		catch (RecyclingUtils.ImageLoadException e)
		{
			failCause = e;
			if (e.errorCode == RecyclingUtils.ImageLoadException.NETWORK_EXCEPTION)
			{
				e.printStackTrace();
				result = FailReason.FailType.NETWORK_DENIED;
			}
			else if (e.errorCode == RecyclingUtils.ImageLoadException.DONOT_ALLOW_DOWNLOAD)
			{
				result = FailReason.FailType.DONOT_ALLOW_DOWNLOAD;
			}
			else
			{
				e.printStackTrace();
				result = FailReason.FailType.UNKNOWN;
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			result = FailReason.FailType.UNKNOWN;
			failCause = e;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			failCause = e;
			if (FailReason.isDiskNoSpaceException(e))
			{
				result = FailReason.FailType.DISK_NO_SPACE;
			}
			else
			{
				result = FailReason.FailType.IO_ERROR;
			}
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			failCause = e;
			result = FailReason.FailType.OUT_OF_MEMORY;
		}
		catch (UnsupportedOperationException e)
		{
			e.printStackTrace();
			failCause = e;
			result = FailReason.FailType.UNKNOWN;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			failCause = e;
			result = FailReason.FailType.UNKNOWN;
		}
		finally
		{
			// Released in finally so a failed decode never leaves the uri locked for later tasks.
			loadFromUriLock.unlock();
		}

		// A null drawable counts as success unless options.createMemory is set, and then it is
		// reported as UNKNOWN.
		if (result == FailReason.FailType.SUCCESS && drawable == null && options.createMemory)
		{
			result = FailReason.FailType.UNKNOWN;
		}

		// Adding to the set and removing the key use the same monitor, so a later engine either
		// joins in time to be notified or finds no key and starts a fresh load.
		synchronized (mapEngines)
		{
			Set<RecyclingLoadImageEngine> engines = mapEngines.get(engineKey);
			for (final RecyclingLoadImageEngine engine : engines)
			{
				// checkTaskIsNotActual calls onLoadingCancelled for a reused view.
				// Thread.interrupted tests and clears the current worker's flag, so after it
				// returns true once, later checks see false.
				if (engine.checkTaskIsNotActual() || engine.checkTaskIsInterrupted())
				{
					continue;
				}

				if (result != FailReason.FailType.SUCCESS)
				{
					fireImageLoadingFailedEvent(engine, result, failCause);
				}
				else
				{
					fireImageLoadingSuccessEvent(engine, drawable);
				}
			}
			mapEngines.remove(engineKey);
		}
	}

	/**
	 * 在主线程或calltread中运行
	 * 
	 * @param runnable
	 */
	private void runOnCallThread(Runnable runnable)
	{
		if (runnable != null)
		{
			// Runs inline on the UI thread or when no handler exists; otherwise it is posted to
			// the constructing thread's looper.
			if (Methods.isUIThread() || uiHandler == null)
			{
				runnable.run();
			}
			else if (uiHandler != null)
			{
				uiHandler.post(runnable);
			}
		}
	}

	public static void stop()
	{
		cacheKeysForImageViews.clear();
		uriLocks.clear();
	}

	/**
	 * 回调下载失败
	 * 
	 * @param engine
	 * @param failType
	 * @param failCause
	 */
	private static void fireImageLoadingFailedEvent(final RecyclingLoadImageEngine engine, final FailReason.FailType failType, final Throwable failCause)
	{
		// Staleness is checked again inside the runnable because the view may be rebound between
		// posting and execution.
		if (!Thread.interrupted())
		{
			engine.runOnCallThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (engine.checkTaskIsNotActual())
						return;
					// Removing the view's entry before the callback makes any other pending engine
					// for this view count as not actual.
					cancelDisplayTaskFor(engine.imageView);
					engine.listener.onLoadingFailed(engine.uri, engine.imageView, engine.options, new FailReason(failType, failCause));
				}
			});
		}
	}

	/**
	 * 回调下载完成
	 * 
	 * @param engine
	 * @param drawable
	 */
	private static void fireImageLoadingSuccessEvent(final RecyclingLoadImageEngine engine, final Drawable drawable)
	{
		if (!Thread.interrupted())
		{
			engine.runOnCallThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (engine.checkTaskIsNotActual())
						return;

					cancelDisplayTaskFor(engine.imageView);
					if (engine.listener instanceof ReducableImageUtil.ReducableImageLoadingListener)
					{
						((ReducableImageUtil.ReducableImageLoadingListener) engine.listener).mLoadFromNet = true;
					}
					// The sync flag comes from the options, not from how the image was obtained.
					engine.listener.onLoadingComplete(engine.uri, engine.imageView, engine.options, drawable, engine.options.syncFlag);
				}
			});
		}
	}

	/**
	 * 判断是否已经暂停，如果是，等待
	 * 
	 * @return
	 */
	private boolean waitIfPaused()
	{
		// 判断是否已经暂停，如果是，等待
		if (paused.get())
		{
			synchronized (paused)
			{
				try
				{
					// The flag is read again under the monitor, so a resume just before it or a
					// spurious wakeup cannot leave the task waiting or let it run while paused.
					while (paused.get())
						paused.wait();
				}
				catch (InterruptedException e)
				{
					return true;
				}
			}
		}
		// Even when not paused, a task whose view was rebound is dropped.
		return checkTaskIsNotActual();
	}

	/**
	 * 任务失效，即imageview的cacheid发生变化
	 * 
	 * @return
	 */
	private boolean checkTaskIsNotActual()
	{
		// With a null imageView a task never counts as stale. Example: the view maps to "a" while
		// memoryKey is "b", so the method returns true and calls onLoadingCancelled each time it
		// is asked.
		boolean imageViewWasReused = false;
		// 检查是否有效
		if (imageView != null)
		{
			String currentCacheKey = getLoadingUriForView(imageView);
			// check whether memory cache key (image URI) for current ImageView is actual.
			// If ImageView is reused for another task then current task should be cancelled.
			imageViewWasReused = !memoryKey.equals(currentCacheKey);
			if (imageViewWasReused)
			{
				listener.onLoadingCancelled(uri, imageView, options);
			}
		}

		return imageViewWasReused;
	}

	/**
	 * 线程被中断
	 * 
	 * @return
	 */
	private boolean checkTaskIsInterrupted()
	{
		return Thread.interrupted();
	}

	static String getLoadingUriForView(ImageView imageView)
	{
		return imageView != null ? cacheKeysForImageViews.get(imageView.hashCode()) : null;
	}

	static void prepareDisplayTaskFor(ImageView imageView, String memoryCacheKey)
	{
		if (imageView != null)
		{
			cacheKeysForImageViews.put(imageView.hashCode(), memoryCacheKey);
		}
	}

	static void cancelDisplayTaskFor(ImageView imageView)
	{
		if (imageView != null)
		{
			cacheKeysForImageViews.remove(imageView.hashCode());
		}
	}

	/**
	 * Returns the lock already stored for this uri, or creates and stores a new one.
	 */
	static ReentrantLock getLockForUri(String uri)
	{
		ReentrantLock lock = uriLocks.get(uri);
		if (lock == null)
		{
			lock = new ReentrantLock();
			uriLocks.put(uri, lock);
		}
		return lock;
	}

	static String getEngineKey(RecyclingLoadImageEngine engine)
	{
		// Example: memoryKey "k1" with parameterKeyString "p" gives "k1*p".
		return new StringBuilder(engine.memoryKey).append("*").append(engine.options.parameterKeyString()).toString();
	}

}
