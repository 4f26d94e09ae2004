/*
 * Rewrites image URLs so they ask the server for a resized copy close to the view's width, then
 * loads them into an AutoAttachRecyclingImageView. The two public load methods each pick a preset
 * list, one width-only and one square. loadReducableImage reads the view's measured width, and
 * when that width is still zero it waits for a later main-thread callback.
 * getUrlWithAccuracyInList checks the host list and the GIF rule, picks the smallest preset at
 * least that wide and splices its path segment into the URL. ReducableImageLoadingListener reloads
 * the original URL if the resized one fails, and it can log timing lines for statistics.
 */
package com.dorvanor.android.img;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dorvanor.android.img.recycling.BaseImageLoadingListener;
import com.dorvanor.android.img.recycling.FailReason;
import com.dorvanor.android.img.recycling.ImageLoadingListener;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.view.AutoAttachRecyclingImageView;
import com.dorvanor.android.img.recycling.view.RecyclingImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

public class ReducableImageUtil {

	/**
	 * When false, every load passes the original URL through unchanged and no preset segment is
	 * built.
	 */
	private static final boolean USE_REDUCABLE = true;

	private static final String TAG_WENCHENG = "dev.tester:" + ReducableImageUtil.class.getSimpleName();

	/**
	 * 某些业务专属的追踪TAG，仅做数据统计
	 */
	public static final String TAG_FOR_STATISTIC = TAG_WENCHENG + ":STATISTIC";

	/**
	 * 可以进行实时缩图的域名列表
	 */
	private static final ArrayList<String> REDUCABLE_DOMAINS = new ArrayList<String>() {
		{
			add("fmnp.rrimg.com");
			add("fmn.rrfmn.com");
			add("fmn.rrimg.com");
			add("fmn.xnpic.com");
		}
		private static final long serialVersionUID = 7148527345673803961L;
	};

	/**
	 * 图片宽度的排序
	 */
	private static final Comparator<WhiteNameItem> WHITE_NAME_COMPARATOR = new Comparator<WhiteNameItem>() {
		@Override
		public int compare(WhiteNameItem lhs, WhiteNameItem rhs) {
			// Sorts ascending by width. removeRepeated treats a zero result as a duplicate, so two
			// presets of equal width count as the same even if their paths differ.
			return lhs.mWidth - rhs.mWidth;
		}
	};

	/**
	 * 指定宽度而高度自动计算的可缩图列表
	 */
	private static final ArrayList<WhiteNameItem> WIDTH_ONLY_WHITE_LIST = new ArrayList<WhiteNameItem>() {
		{
			// Entries are added out of width order (240 after 512); the sort below is what puts
			// them in ascending order.
			add(new WhiteNameItem(120, "/p/m2w120hq85lt_"));
			add(new WhiteNameItem(225, "/p/m2w225hq85lt_"));
			add(new WhiteNameItem(298, "/p/m2w298hq85lt_"));
			add(new WhiteNameItem(350, "/p/m2w350hq85lt_"));
			add(new WhiteNameItem(512, "/p/m2w512hq85lt_"));
			add(new WhiteNameItem(240, "/p/m2w240hq85lt_"));
			add(new WhiteNameItem(480, "/p/m2w480hq85lt_"));
			add(new WhiteNameItem(640, "/p/m2w640hq85lt_"));
			add(new WhiteNameItem(720, "/p/m2w720hq85lt_"));
			add(new WhiteNameItem(1080, "/p/m2w1080hq85lt_"));

			// This runs during static initialization, so WHITE_NAME_COMPARATOR must stay declared
			// above these lists, because static fields initialize in textual order. Sorting first
			// lets removeRepeated find duplicates by comparing neighbours only.
			Collections.sort(this, WHITE_NAME_COMPARATOR);
			removeRepeated(this);
		}
		private static final long serialVersionUID = -2227769251980971178L;
	};

	/**
	 * 指定高度和宽度的可缩图列表
	 */
	private static final ArrayList<WhiteNameItem> SQUARED_WHITE_LIST = new ArrayList<WhiteNameItem>() {
		{
			// Widths 60 and 120 are added twice. After sorting, removeRepeated keeps one of each,
			// leaving 11 of the 13 entries.
			add(new WhiteNameItem(33, "/p/m3w33h33q85lt_"));
			add(new WhiteNameItem(44, "/p/m3w44h44q85lt_"));
			add(new WhiteNameItem(66, "/p/m3w66h66q85lt_"));
			add(new WhiteNameItem(88, "/p/m3w88h88q85lt_"));
			add(new WhiteNameItem(45, "/p/m3w45h45q85lt_"));
			add(new WhiteNameItem(60, "/p/m3w60h60q85lt_"));
			add(new WhiteNameItem(90, "/p/m3w90h90q85lt_"));
			add(new WhiteNameItem(120, "/p/m3w120h120q85lt_"));
			add(new WhiteNameItem(60, "/p/m3w60h60q85lt_"));
			add(new WhiteNameItem(120, "/p/m3w120h120q85lt_"));
			add(new WhiteNameItem(160, "/p/m3w160h160q85lt_"));
			add(new WhiteNameItem(180, "/p/m3w180h180q85lt_"));
			add(new WhiteNameItem(270, "/p/m3w270h270q85lt_"));
			Collections.sort(this, WHITE_NAME_COMPARATOR);
			removeRepeated(this);
		}

		private static final long serialVersionUID = -9121605638381186516L;
	};

	/**
	 * 匹配一个URL是否符合标准
	 * 
	 * @param url
	 * @return
	 */
	private static boolean inReducableDomains(String url) {
		boolean rst = false;
		if (url == null)
			return rst;
		for (String item : REDUCABLE_DOMAINS) {
			// This is a plain substring test, so a listed host matches wherever it appears in the
			// URL, not only in the host part.
			if (url.contains(item)) {
				rst = true;
				break;
			}
		}
		return rst;
	}

	/**
	 * 移除有序列表中重复的项
	 * 
	 * @param orderedList
	 */
	private static void removeRepeated(ArrayList<WhiteNameItem> orderedList) {
		if (orderedList == null)
			return;
		// Walks from the end so that removing index i does not shift the lower indices still to be
		// visited. Only adjacent items are compared, so the list must already be sorted.
		for (int i = orderedList.size() - 1; i > 0; i--) {
			WhiteNameItem left = orderedList.get(i - 1);
			WhiteNameItem right = orderedList.get(i);
			if (WHITE_NAME_COMPARATOR.compare(left, right) == 0) {
				orderedList.remove(i);
			}
		}
	}

	/**
	 * 根据请求宽度，获取到最合适的可缩图配置
	 * 
	 * @param requestedWidthPixel
	 * @param orderedList
	 * @return
	 */
	private static WhiteNameItem getCorrectWhiteNameItem(int requestedWidthPixel, ArrayList<WhiteNameItem> orderedList) {
		if (orderedList == null || requestedWidthPixel <= 0)
			return null;
		if (orderedList.size() <= 0) {
			return null;
		}
		// Returns the first, and so the smallest, preset at least as wide as requested. For
		// example, 300 in the width-only list gives 350, because 298 is too narrow.
		for (WhiteNameItem item : orderedList) {
			if (requestedWidthPixel <= item.mWidth) {
				return item;
			}
		}
		// The request is wider than every preset, so the largest is used; for example, 2000 gives
		// 1080.
		return orderedList.get(orderedList.size() - 1);
	}

	/**
	 * 获取可缩图以后的URL，如果该URL不可被缩图，将会返回原图的URL.
	 * @param orderedList
	 *            可缩图配置列表
	 * @param originalUrl
	 *            原图片的URL
	 * @param requestedWidthPixel
	 *            请求的图片宽度
	 * 
	 * @return
	 */
	private static String getUrlWithAccuracyInList(ArrayList<WhiteNameItem> orderedList, String originalUrl,
			int requestedWidthPixel) {
		Log.v(TAG_WENCHENG, "尝试使用实时缩图服务...\n请求的宽度为:requestedWidthPixel=" + requestedWidthPixel + "\n原始地址为:originalUrl=" + originalUrl);
		String url;
		// Each guard below keeps the original URL: an empty URL, a non-positive width, a host not
		// in the list, or a name ending in ".gif".
		if (TextUtils.isEmpty(originalUrl)) {
			Log.v(TAG_WENCHENG, "使用实时缩图服务失败:原图URL为空!");
			url = originalUrl;
		} else if (requestedWidthPixel <= 0) {
			Log.v(TAG_WENCHENG, "使用实时缩图服务失败:请求尺寸不合法!");
			url = originalUrl;
		} else if (!inReducableDomains(originalUrl)) {
			Log.v(TAG_WENCHENG, "使用实时缩图服务失败:不在可缩图的域名列表中!");
			url = originalUrl;
		} else if (originalUrl.endsWith(".gif")) {
			Log.v(TAG_WENCHENG, "使用实时缩图服务失败:GIF图片将返回原图!");
			url = originalUrl;
		} else {
			// Null only for a null or empty list, since the width was already checked to be
			// positive above.
			WhiteNameItem item = getCorrectWhiteNameItem(requestedWidthPixel, orderedList);
			if (item == null) {
				Log.v(TAG_WENCHENG, "使用实时缩图服务失败:查找白名单失败!");
				url = originalUrl;
			} else {
				if (USE_REDUCABLE) {
					// Collapses any size segment already in the URL back to a single "/", so a URL
					// that was rewritten before does not get a second segment.
					String originalUrlWithoutSizeParam = originalUrl.replaceAll("/p/m[0-9]+w[0-9]*h[0-9]*q[0-9]+lt_", "/");
					String domainName = originalUrlWithoutSizeParam.substring(0, originalUrlWithoutSizeParam
							.lastIndexOf("/"));
					url = domainName + item.mWhiteName
							+ originalUrlWithoutSizeParam.substring(domainName.length() + 1);
					Log.v(TAG_WENCHENG, "使用实时缩图服务成功!\n缩图后的地址为: url=" + url);
				} else {
					url = originalUrl;
				}
			}
		}
		return url;
	}

	/**
	 * 缓存与显示的图片加载监听器。该监听器用户加载实时缩图的主要场景
	 * 
	 */
	public static class ReducableImageLoadingListener extends BaseImageLoadingListener {
		/**
		 * 原始的URL，如果实时缩图失败后将调用
		 */
		private String mOriginalUrl;
		/**
		 * Business label written into the statistics line; any of the ReducableBusiness strings
		 * can be passed here.
		 */
		private String mBusiness;
		/**
		 * Statistics are logged only after a caller sets this to true; nothing in this class sets
		 * it.
		 */
		public boolean mLoadFromNet = false;
		/**
		 * Set in onLoadingStarted. It stays null if loading never started, and then the statistics
		 * line is skipped.
		 */
		private Date mStartTime;
		private final SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		public ReducableImageLoadingListener(String originalUrl, String business) {
			mOriginalUrl = originalUrl;
			mBusiness = business;
		}
		
		@Override
		public void onLoadingStarted(String imageUri, RecyclingImageView imageView, LoadOptions options) {
			super.onLoadingStarted(imageUri, imageView, options);
			mStartTime = new Date();
		}

		@Override
		public void onLoadingFailed(String imageUri, RecyclingImageView iv, LoadOptions options, FailReason failReason) {
			// Only an AutoAttachRecyclingImageView can reload here; for any other view the failure
			// is ignored.
			if (iv instanceof AutoAttachRecyclingImageView) {
				AutoAttachRecyclingImageView imageView = (AutoAttachRecyclingImageView) iv;
				// 缩图失败后将直接显示原图
				Log.w(TAG_WENCHENG, "实时缩图加载失败:" + failReason + "\n尝试加载原图");
				// Passing a null listener means that a failure of the original URL starts no
				// further fallback, so loading cannot loop.
				imageView.loadImage(mOriginalUrl, options, null);
			}
		}
		@Override
		public void onLoadingComplete(String imageUri, RecyclingImageView imageView, LoadOptions options, Drawable loadedImage, boolean syncFlag) {
			super.onLoadingComplete(imageUri, imageView, options, loadedImage, syncFlag);
			if(mLoadFromNet && mStartTime != null){
				Date endTime = new Date();
				long diff = endTime.getTime() - mStartTime.getTime();
				// The line is tab-separated: business, start time, end time, elapsed milliseconds,
				// original URL, URI actually loaded, and a constant 1.
				Log.v(TAG_FOR_STATISTIC, "\t"+mBusiness+"\t"+mFormatter.format(mStartTime) + "\t" + mFormatter.format(endTime) + "\t" +diff +"\t"+ mOriginalUrl +"\t"+imageUri +"\t"+1);
			}
		}
		
		
	}

	/**
	 * 加载一个正方形图片的实时缩图，如果该URL不可被缩图，将会加载原图.
	 * 
	 * @param originalUrl
	 *            原图的URL
	 * @param imageView
	 *            图片的显示View
	 */
	public static void loadSquaredReducableImage(String originalUrl, AutoAttachRecyclingImageView imageView,
			LoadOptions options, String business) {
		Log.v(TAG_WENCHENG, "加载方形图片缩图");
		loadReducableImage(originalUrl, imageView, options, SQUARED_WHITE_LIST, business);
	}

	/**
	 * 加载一个指定宽度，而高度自动计算的图片实时缩图。 原图URL为gif时，不会调用缩图服务.
	 * 
	 * @param originalUrl
	 *            原图的URL
	 * @param imageView
	 *            图片的显示View
	 */
	public static void loadWidthOnlyReducableImage(String originalUrl, AutoAttachRecyclingImageView imageView,
			LoadOptions options, String business) {
		Log.v(TAG_WENCHENG, "加载只指定宽度的图片缩图");
		loadReducableImage(originalUrl, imageView, options, WIDTH_ONLY_WHITE_LIST,business);
	}

	/**
	 * 实时缩图主要加载方法
	 * 
	 * @param originalUrl
	 * @param imageView
	 * @param options
	 * @param orderedList
	 * @param business
	 */
	private static void loadReducableImage(final String originalUrl, final AutoAttachRecyclingImageView imageView,
			final LoadOptions options, final ArrayList<WhiteNameItem> orderedList, String business) {
		// With a null view or list nothing is loaded at all, not even the original URL.
		if (imageView == null || orderedList == null)
			return;
		// One listener serves both the immediate and the deferred path, so the fallback always
		// holds the URL as it was before rewriting.
		final ImageLoadingListener listener = new ReducableImageLoadingListener(originalUrl, business);
		int requestedWidthPixel = imageView.getMeasuredWidth();
		String url = originalUrl;
		if (USE_REDUCABLE) {
			// The measured width is 0 before the view's first layout. The AsyncTask does no
			// background work and only delays until onPostExecute runs on the main thread, when
			// layout may have happened. If the width is still 0 then, getUrlWithAccuracyInList
			// keeps the original URL.
			if (requestedWidthPixel == 0) {
				// 异步获取
				new AsyncTask<Object, Object, Object>() {

					@Override
					protected Object doInBackground(Object... params) {
						return null;
					}

					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						// 所有单位都是像素
						int requestedWidthPixel = imageView.getMeasuredWidth();
						String url = getUrlWithAccuracyInList(orderedList, originalUrl, requestedWidthPixel);
						imageView.loadImage(url, options, listener);
					}

				}.execute();
			} else {
				// 同步获取
				url = getUrlWithAccuracyInList(orderedList, originalUrl, requestedWidthPixel);
				imageView.loadImage(url, options, listener);
			}
		} else {
			imageView.loadImage(url, options, listener);
		}

	}

	/**
	 * 可缩图配置
	 * 
	 *
	 */
	private static class WhiteNameItem {
		/**
		 * 可以缩到的宽度
		 */
		public int mWidth;
		/**
		 * 可以缩到的白名单路径
		 */
		public String mWhiteName;

		public WhiteNameItem(int width, String whiteName) {
			mWidth = width;
			mWhiteName = whiteName;
		}
	}
	
	/**
	 * 具体的业务注册
	 *
	 */
	public static class ReducableBusiness{
		/**
		 * 订阅号主页:日志预览图
		 */
		public static final String SUBSCRIBLE_HOME_BLOG = "订阅号主页:日志预览图";
		
		/**
		 * 订阅号主页:视频预览图
		 */
		public static final String SUBSCRIBLE_HOME_VIDEO = "订阅号主页:视频预览图";
		
		/**
		 *	订阅号主页:相册预览图
		 */
		public static final String SUBSCRIBLE_HOME_ALBUM = "订阅号主页:相册预览图";
		/**
		 * 订阅号主页: 封面
		 */
		public static final String SUBSCRIBLE_HOME_COVER = "订阅号主页:封面";
		
		/**
		 * 看世界首页:Banner推广位
		 */
		public static final String SEE_WORLD_HOME_BANNER = "看世界首页:Banner推广位";
		/**
		 * 看世界首页:方块背景图
		 */
		public static final String SEE_WORLD_HOME_SQUARE_BACKGROUND = "看世界首页:方块背景";
	}
}
