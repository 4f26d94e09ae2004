package com.dorvanor.android.img.recycling;

import android.graphics.drawable.Drawable;

import com.dorvanor.android.img.recycling.view.RecyclingImageView;

/**
 * 图片加载过程中的监听类，通过这个监听类，我们可以更好地掌握加载过程的变化。
 */
public interface ImageLoadingListener {

    /**
     * Both constants hold the same value, 10; progressInterval is only an alias.
     */
    public static final int INTERVAL_PROGRESS = 10;

    public static final int progressInterval = INTERVAL_PROGRESS;

    /**
     * 加载开始时的回调，我们可以利用这个方法显示一个加载中的进度条，或者其他相关操作
     * 
     * @param imageUri
     *            开始加载的url
     * @param view
     *            关联的view
     * @param options
     *            LoadOptions
     */
    public void onLoadingStarted(final String imageUri, final RecyclingImageView view, final LoadOptions options);

    /**
     * 加载失败时的回调，我们可以利用这个方法显示一个加载失败的提示
     * 
     * @param imageUri
     *            加载失败的url
     * @param view
     *            关联的view
     * @param options
     *            LoadOptions
     * @param failReason
     *            加载失败的原因
     */
    public void onLoadingFailed(final String imageUri, final RecyclingImageView view, final LoadOptions options,
            final FailReason failReason);

    /**
     * 是否需要提供下载进度，需要时通过 {@link #onLoadingProgress(int, int)} 回调进度
     */
    public boolean onNeedProgress();

    /**
     * 下载过程中的进度回调
     * 
     * @param downloadedSize
     *            已下载多少数据
     * @param totalSize
     *            总大小
     */
    public void onLoadingProgress(int downloadedSize, int totalSize);

    /**
     * 加载完成时的回调，我们可以利用这个方法来移除进度条提示，并且显示图片
     * 
     * @param imageUri
     *            加载过的url
     * @param view
     *            关联的view
     * @param options
     *            LoadOptions
     * @param loadedImage
     *            显示的图片
     * @param isSync
     *            是否同步的方式加载的数据
     */
    public void onLoadingComplete(final String imageUri, final RecyclingImageView view, final LoadOptions options,
            final Drawable loadedImage, final boolean isSync);

    /**
     * 取消加载后的回调
     * 
     * @param imageUri
     *            取消加载的url
     * @param view
     *            关联的view
     */
    public void onLoadingCancelled(String imageUri, RecyclingImageView view, final LoadOptions options);

}
