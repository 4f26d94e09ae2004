package com.dorvanor.android.img.recycling;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;

import com.dorvanor.android.img.recycling.view.RecyclingImageView;

public class BaseImageLoadingListener implements ImageLoadingListener {

    @Override
    public void onLoadingStarted(String imageUri, RecyclingImageView view, LoadOptions options) { }

    @Override
    public void onLoadingFailed(String imageUri, RecyclingImageView view, LoadOptions options, FailReason failReason) {
        if (view != null) {
            // An imageOnFail above zero is a resource id to show, exactly zero clears the image,
            // and a negative value leaves whatever the view already shows.
            if (options.imageOnFail > 0) {
                view.setImageResource(options.imageOnFail);
            } else if (options.imageOnFail == 0) {
                view.setImageBitmap(null);
            }
        }
    }

    @Override
    public boolean onNeedProgress() {
        // Returning false asks for no download progress callbacks.
        return false;
    }

    @Override
    public void onLoadingProgress(int downloadedSize, int totalSize) {
    }

    @Override
    public void onLoadingComplete(String imageUri, RecyclingImageView view, LoadOptions options, Drawable loadedImage,
            boolean sync) {
        if (view != null) {
            Drawable oldDrawable = view.getDrawable();
            if (loadedImage != oldDrawable) { // 加载完成的与当前显示的不相同则显示
                // Only results that arrived asynchronously fade in; synchronous results such as
                // memory hits and already-displayed images are set at once.
                if (options.animationForAsync && !sync) {
                    // TransitionDrawable is itself a LayerDrawable, so an earlier transition or
                    // other layer drawable is replaced by a transparent start layer instead of
                    // being nested inside the new one; a null old image also fades in from
                    // transparent.
                    if (oldDrawable == null || oldDrawable instanceof LayerDrawable) {
                        oldDrawable = new ColorDrawable(Color.TRANSPARENT);
                    }
                    TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                            oldDrawable,
                            loadedImage
                    });
                    view.setImageDrawable(td);
                    Drawable currentDrawable = view.getDrawable();
                    // The view's current drawable is re-read and type-checked before
                    // startTransition, so the cast cannot fail if the view ends up holding
                    // something else; the cross-fade lasts 100 ms.
                    if (currentDrawable instanceof TransitionDrawable) {
                        ((TransitionDrawable) currentDrawable).startTransition(100);
                    }
                } else {
                    view.setImageDrawable(loadedImage);
                }
            }
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, RecyclingImageView view, LoadOptions options) { }

}
