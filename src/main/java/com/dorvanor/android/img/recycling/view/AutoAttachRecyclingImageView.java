/*
 * Image view that records its last image request (one URI, a URI array or a resource id) with its
 * options and listener, and replays that request when it is reattached to a window after a detach.
 * Every loadImage call first stores the request through prepare, cancels any pending task, then
 * hands the work to the single or multi loader. Detaching sets a flag and cancels the pending
 * task. Reattaching calls reLoadImage while auto recycle is on. reset clears all recorded state,
 * so nothing is replayed afterwards.
 */
package com.dorvanor.android.img.recycling.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.dorvanor.android.R;
import com.dorvanor.android.img.recycling.ImageLoadingListener;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.RecyclingImageLoader;
import com.dorvanor.android.img.recycling.RecyclingMultiImageLoader;

import java.util.concurrent.Future;

public class AutoAttachRecyclingImageView extends RecyclingImageView {
    /**
     * Set on detach and cleared by prepare, reset and reattach; only a true value lets
     * onAttachedToWindow replay the last request.
     */
    boolean detachedFromWindow = false;

    /**
     * uri and uris exclude each other: each prepare overload sets one and nulls the other, and
     * this decides the branch reLoadImage takes.
     */
    String uri;
    String[] uris;
    LoadOptions options;
    ImageLoadingListener listener;
    /**
     * Handle for the pending single-URI load; the array overload never stores one, so it stays
     * null after an array load.
     */
    Future<?> taskFuture;
    /**
     * Last id passed to setImageResource; 0 means none. reLoadImage falls back to it only when no
     * URI or array is stored.
     */
    int resId = 0;

    /**
     * When false, a detach keeps the pending task running and a reattach does not reload.
     */
    private boolean isOpenAutoRecycle = true;

    public AutoAttachRecyclingImageView(Context context) {
        super(context);
    }

    public void setIsOpenAutoRecycle(boolean isOpenAutoRecycle) {
        this.isOpenAutoRecycle = isOpenAutoRecycle;
    }

    public AutoAttachRecyclingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoAttachRecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Reads recycling_src as a resource id; 0 means none was given, so no image is set.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoRecyclingImageView, defStyle, 0);
        int recyclingSrcResId = a.getResourceId(R.styleable.AutoRecyclingImageView_recycling_src, 0);
        if (recyclingSrcResId > 0) {
            setImageResource(recyclingSrcResId);
        }

        // Important: always recycle TypedArray
        // back
        a.recycle();
    }

    public void loadImage(String uri) {
        loadImage(uri, null, null);
    }

    public void loadImage(String[] uris) {
        loadImage(uris, null, null);
    }

    /**
     * Records the request before starting it so a later reattach can replay it; cancel(false) does
     * not interrupt a task that is already running.
     */
    public Future<?> loadImage(String uri, LoadOptions options, ImageLoadingListener listener) {
        prepare(uri, options, listener);
        if (taskFuture != null) {
            taskFuture.cancel(false);
            taskFuture = null;
        }
        taskFuture = RecyclingImageLoader.loadImage(this, uri, options, listener);
        return this.taskFuture;
    }

    public Future<?> loadImage(String[] uris, LoadOptions options, ImageLoadingListener listener) {
        prepare(uris, options, listener);
        if (this.taskFuture != null) {
            this.taskFuture.cancel(false);
            this.taskFuture = null;
        }
        // Returns null, so neither the caller nor taskFuture gets a handle for a multi-URI load.
        RecyclingMultiImageLoader.loadImage(this, uris, options, listener);
        return null;
    }

    private void prepare(String uri) {
        prepare(uri, null, null);
    }

    private void prepare(String[] uris) {
        prepare(uris, null, null);
    }

    /**
     * 重置
     * 
     */
    public void reset() {
        // Clears every recorded request, including resId, so a later reattach has nothing to
        // replay.
        detachedFromWindow = false;
        uri = null;
        uris = null;
        options = null;
        listener = null;
        resId = 0;
        if (taskFuture != null) {
            taskFuture.cancel(false);
            taskFuture = null;
        }
        // Also asks the loader to drop any task it still ties to this view, beyond the locally
        // held future.
        RecyclingImageLoader.cancelImageLoadTask(this);
    }

    private void prepare(String uri, LoadOptions options, ImageLoadingListener listener) {
        this.detachedFromWindow = false;
        this.uri = uri;
        this.uris = null;
        this.options = options;
        this.listener = listener;
    }

    private void prepare(String[] uris, LoadOptions options, ImageLoadingListener listener) {
        this.detachedFromWindow = false;
        this.uri = null;
        this.uris = uris;
        this.options = options;
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Replays only after a real detach. The URI paths already clear the flag through prepare;
        // clearing it here covers the resource-id path.
        if (detachedFromWindow && isOpenAutoRecycle) {
            reLoadImage();
            detachedFromWindow = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Set even when auto recycle is off, so turning it on before reattach still triggers a
        // reload.
        detachedFromWindow = true;
        if (this.taskFuture != null && isOpenAutoRecycle) {
            this.taskFuture.cancel(false);
            this.taskFuture = null;
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Stored so reLoadImage can restore it; the recycling_src attribute read in the
        // constructor also passes through here.
        this.resId = resId;
        super.setImageResource(resId);
    }

    public void reLoadImage() {
        if (taskFuture != null) {
            taskFuture.cancel(false);
            taskFuture = null;
        }
        // A non-empty URI wins over an array, and the resource id is used only if both are absent.
        // Example: after loadImage("a") and then setImageResource(5), uri is still "a", so
        // reattach reloads "a".
        if (!TextUtils.isEmpty(uri)) {
            taskFuture = loadImage(uri, options, listener);
        } else if (uris != null) {

            taskFuture = loadImage(uris, options, listener);
        } else if (resId > 0) {
            setImageResource(resId);
        }
    }
}
