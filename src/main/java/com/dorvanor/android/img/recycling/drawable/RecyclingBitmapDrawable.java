package com.dorvanor.android.img.recycling.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import java.util.HashSet;
import java.util.Set;

/**
 * BitmapDrawable that knows the uri it was loaded from and counts how many memory-cache entries
 * and shown views hold it. The bitmap is recycled once it has been shown and is then neither
 * cached nor shown any more.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable implements IRecyclingDrawable {

    private String uri;

    private int cacheRefCount = 0;

    private int displayRefCount = 0;

    /**
     * Stays true once set. A bitmap that was only ever cached, never shown, is not recycled when
     * it leaves the cache.
     */
    private boolean hasBeenDisplayed = false;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap, String uri) {
        super(res, bitmap);
        this.uri = uri;
    }

    /**
     * Called by RecyclingImageView when an attached view starts (true) or stops (false) showing
     * this drawable.
     */
    public synchronized void setIsDisplayed(boolean isDisplayed) {
        if (isDisplayed) {
            displayRefCount++;
            hasBeenDisplayed = true;
        } else {
            displayRefCount--;
        }
        checkState();
    }

    /**
     * Called by the memory cache when an entry holding this drawable is added (true) or removed
     * (false).
     */
    public synchronized void setIsCached(boolean isCached) {
        if (isCached) {
            cacheRefCount++;
        } else {
            cacheRefCount--;
        }
        checkState();
    }

    private synchronized void checkState() {
        // All four must hold: no cache entry, no showing view, shown at least once, and not yet
        // recycled. The last one keeps recycle from running twice.
        if (cacheRefCount <= 0 && displayRefCount <= 0 && hasBeenDisplayed && isValid()) {
            getBitmap().recycle();
        }
    }

    @Override
    public synchronized boolean isValid() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public void setUri(String pUri) {
        this.uri = pUri;
    }

    /**
     * A single bitmap drawable is related only to itself.
     */
    @Override
    public Set<RecyclingBitmapDrawable> getRelativeDrawable() {
        // A new set on each call, so a caller can change it without touching this drawable.
        Set<RecyclingBitmapDrawable> set = new HashSet<RecyclingBitmapDrawable>();
        set.add(this);
        return set;
    }

    /**
     * A recycled bitmap is skipped, since a detached view may still hold this drawable until it
     * reloads.
     */
    @Override
    public void draw(Canvas canvas) {
        if (isValid()) {
            super.draw(canvas);
        }
    }
}
