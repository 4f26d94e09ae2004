package com.dorvanor.android.img.recycling.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorvanor.android.img.recycling.drawable.IRecyclingDrawable;
import com.dorvanor.android.img.recycling.drawable.RecyclingBitmapDrawable;

/**
 * ImageView that tells the RecyclingBitmapDrawable it shows when it is shown and when it is no
 * longer shown, so the loader may recycle bitmaps nobody needs. A drawable counts as shown while
 * it is set on an attached view.
 */
public class RecyclingImageView extends ImageView {

    /**
     * The drawable currently counted as shown; null while detached. Not initialised here because
     * ImageView's constructor may already set a drawable.
     */
    private Drawable shownDrawable;

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A drawable set while the view was detached is counted only now, when the view is
        // attached.
        updateShownDrawable(getDrawable());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Released first. shownDrawable becomes null, so a later attach counts the drawable again.
        updateShownDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Nothing is counted while detached. onAttachedToWindow picks up whatever drawable is set
        // by then.
        if (isAttachedToWindow()) {
            // getDrawable is read back instead of using the argument, so the count follows what
            // ImageView actually holds.
            updateShownDrawable(getDrawable());
        }
    }

    /**
     * ImageView.setImageResource does not go through setImageDrawable.
     */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (isAttachedToWindow()) {
            updateShownDrawable(getDrawable());
        }
    }

    /**
     * The new drawable is counted before the old one is released, so an old drawable that is a
     * layer of the new one (a cross-fade) is never recycled in between.
     */
    private void updateShownDrawable(Drawable current) {
        // Setting the same drawable again changes no counts, so repeated calls do not raise
        // displayRefCount.
        if (current != shownDrawable) {
            notifyDrawable(current, true);
            notifyDrawable(shownDrawable, false);
            shownDrawable = current;
        }
    }

    private static void notifyDrawable(Drawable drawable, boolean isDisplayed) {
        // A recycling drawable reports every RecyclingBitmapDrawable it covers. A LayerDrawable is
        // walked layer by layer, nested layers included. Any other drawable is ignored.
        if (drawable instanceof IRecyclingDrawable) {
            for (RecyclingBitmapDrawable relative : ((IRecyclingDrawable) drawable).getRelativeDrawable()) {
                relative.setIsDisplayed(isDisplayed);
            }
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                notifyDrawable(layerDrawable.getDrawable(i), isDisplayed);
            }
        }
    }
}
