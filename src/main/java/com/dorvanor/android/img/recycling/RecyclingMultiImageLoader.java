/*
 * Shows one image from a list of candidate URIs, one after another. Each non-empty URI is first
 * checked in the memory cache, and the first hit completes at once. If none hits, each URI is
 * tried in turn from local sources with downloading disabled, and each failure callback starts the
 * next attempt. When every local attempt fails, the first HTTP or HTTPS URI is downloaded if the
 * options allow it. The instance fields carry the progress and result across these asynchronous
 * callbacks to the single final report in loadFinished.
 */
package com.dorvanor.android.img.recycling;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;

import com.dorvanor.android.img.recycling.drawable.RecyclingBitmapDrawable;
import com.dorvanor.android.img.recycling.view.RecyclingImageView;

public class RecyclingMultiImageLoader
{

	private String[] uris;

	/**
	 * Starts at -1 because loadImageFromFile increments before indexing, so the first attempt uses
	 * index 0.
	 */
	private int uriIndex = -1;
	private RecyclingImageView imageView;
	private LoadOptions loadingOptions = null;
	private ImageLoadingListener loadingListener = null;
	private Drawable successDrawable = null;
	private FailReason failReason = null;
	private String successUri = null;
	private Handler handler = null;

	private RecyclingMultiImageLoader()
	{

	}

	public static void loadImage(RecyclingImageView imgViewHolder, String[] uris)
	{
		loadImage(imgViewHolder, uris, null, null);
	}

	public static void loadImage(RecyclingImageView imgViewHolder, String[] uris, LoadOptions options)
	{
		loadImage(imgViewHolder, uris, options, null);
	}

	public static void loadImage(RecyclingImageView imgViewHolder, String[] uris, LoadOptions options, ImageLoadingListener listener)
	{

		// A null or empty array throws IllegalArgumentException before anything else happens.
		if (uris == null || uris.length <= 0)
			throw new IllegalArgumentException("参数异常");

		if (options == null)
			options = new LoadOptions();

		if (listener == null)
			listener = RecyclingImageLoader.emptyListener;

		// Sets the view's expected key to the empty string, so engines already running for this
		// view with another memory key count as not actual.
		RecyclingLoadImageEngine.prepareDisplayTaskFor(imgViewHolder, "");

		// 判断是否已加载
		for (String uri : uris)
		{
			// onLoadingStarted fires for every non-empty uri checked, so a listener may see
			// several starts before one completion.
			if (TextUtils.isEmpty(uri))
				continue;

			// 开始加载
			listener.onLoadingStarted(uri, imgViewHolder, options);
			// 能否从缓存中读取
			String memoryKey = RecyclingUtils.getMemoryCacheKey(uri, options);
			RecyclingBitmapDrawable image = RecyclingImageLoader.getMemoryCache(memoryKey);

			if (image != null)
			{
				// A cache hit completes synchronously with sync set to true and skips the storage
				// and network phases.
				listener.onLoadingComplete(uri, imgViewHolder, options, image, true);
				return;
			}
		}

		RecyclingMultiImageLoader multiImageLoader = new RecyclingMultiImageLoader();
		// new Handler() binds to the calling thread's Looper, so loadImage must be called on a
		// thread that has one.
		multiImageLoader.handler = new Handler();
		multiImageLoader.imageView = imgViewHolder;
		multiImageLoader.uris = uris;
		multiImageLoader.loadingOptions = options;
		multiImageLoader.loadingListener = listener;

		multiImageLoader.loadImageFromFile();
	}

	// 从存储中循环加载
	private void loadImageFromFile()
	{

		// The copy has downloading turned off, which limits this phase to local sources;
		// loadingOptions keeps its own allowDownload for the network phase.
		final LoadOptions innerOptions = new LoadOptions(loadingOptions);
		innerOptions.allowDownload = false;

		// Example: with two uris, calls use indices 0 and 1; the third call finds index 2, resets
		// to -1 and moves on to the network phase.
		uriIndex++;
		if (uriIndex < uris.length)
		{
			String uri = uris[uriIndex];
			RecyclingImageLoader.loadImage(imageView, uri, innerOptions, new ImageLoadingListener()
			{

				@Override
				public void onLoadingStarted(String imageUri, RecyclingImageView view, LoadOptions options)
				{
				}

				@Override
				public void onLoadingFailed(String imageUri, RecyclingImageView view, LoadOptions options, FailReason failReason)
				{
					// Each failure starts the next attempt from inside the callback. Storage
					// failures do not record failReason.
					loadImageFromFile();
				}

				@Override
				public boolean onNeedProgress()
				{
					return loadingListener != null ? loadingListener.onNeedProgress() : false;
				}

				@Override
				public void onLoadingProgress(int current, int total)
				{
					if (loadingListener != null)
					{
						loadingListener.onLoadingProgress(current, total);
					}
				}

				@Override
				public void onLoadingComplete(final String imageUri, final RecyclingImageView view, LoadOptions options, Drawable loadedImage, boolean sync)
				{
					successUri = imageUri;
					successDrawable = loadedImage;
					loadFinished();
				}

				@Override
				public void onLoadingCancelled(String imageUri, RecyclingImageView view, LoadOptions options)
				{
					// Cancellation is forwarded and ends the chain: no further attempt and no
					// loadFinished.
					loadingListener.onLoadingCancelled(imageUri, view, options);
				}
			});
		}
		else
		{
			// 从文件中加载结束
			uriIndex = -1;
			loadImageFromNetwork();
		}
	}

	// 从网络中循环加载
	private void loadImageFromNetwork()
	{
		// This phase uses the caller's options, so downloading follows their allowDownload value.
		if (loadingOptions.allowDownload)
		{
			boolean isLoadFromNet = false;
			for (String uri : uris)
			{
				RecyclingUtils.Scheme schema = RecyclingUtils.Scheme.ofUri(uri);
				// 只加载第一个网络地址
				if (schema == RecyclingUtils.Scheme.HTTP || schema == RecyclingUtils.Scheme.HTTPS)
				{
					isLoadFromNet = true;

					RecyclingImageLoader.loadImage(imageView, uri, loadingOptions, new ImageLoadingListener()
					{

						@Override
						public void onLoadingStarted(String imageUri, RecyclingImageView view, LoadOptions options)
						{
						}

						@Override
						public void onLoadingFailed(String imageUri, RecyclingImageView view, LoadOptions options, FailReason failReason)
						{
							RecyclingMultiImageLoader.this.failReason = failReason;
							loadFinished();
						}

						@Override
						public boolean onNeedProgress()
						{
							return loadingListener != null ? loadingListener.onNeedProgress() : false;
						}

						@Override
						public void onLoadingProgress(int current, int total)
						{
							if (loadingListener != null)
							{
								loadingListener.onLoadingProgress(current, total);
							}
						}

						@Override
						public void onLoadingComplete(final String imageUri, final RecyclingImageView view, final LoadOptions options, final Drawable loadedImage, final boolean sync)
						{
							successUri = imageUri;
							successDrawable = loadedImage;
							loadFinished();
						}

						@Override
						public void onLoadingCancelled(String imageUri, RecyclingImageView view, LoadOptions options)
						{
							loadingListener.onLoadingCancelled(imageUri, view, options);
						}
					});
					break;
				}
			}

			// No downloadable uri exists, so the whole load ends as UNKNOWN.
			if (!isLoadFromNet)
			{
				failReason = new FailReason(FailReason.FailType.UNKNOWN, null);
				loadFinished();
			}
		}
		else
		{
			failReason = new FailReason(FailReason.FailType.UNKNOWN, null);
			loadFinished();
		}
	}

	private void loadFinished()
	{
		// Success depends only on successDrawable. A failure is reported with a null uri and the
		// network failure or UNKNOWN reason.
		if (successDrawable != null)
		{
			loadingListener.onLoadingComplete(successUri, imageView, loadingOptions, successDrawable, loadingOptions.syncFlag);
		}
		else
		{
			loadingListener.onLoadingFailed(null, imageView, loadingOptions, failReason);
		}
	}
}
