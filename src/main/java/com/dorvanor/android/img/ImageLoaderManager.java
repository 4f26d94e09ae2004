/*
 * Hands out one process-wide ImageLoaderImpl backed by a SoftBitmapCache and created when the
 * class is initialized. Every getter returns that same instance whatever type or holder is passed,
 * and setPauseState forwards to it.
 */
package com.dorvanor.android.img;

import android.content.Context;

public class ImageLoaderManager {
    public static final int TYPE_HEAD = 1;
    public static final int TYPE_FEED = 2;
    public static final int TYPE_CHAT = 3;

    private static final ImageLoader defaultImageLoader = createImageLoader();

    private static ImageLoaderImpl createImageLoader() {
        return new ImageLoaderImpl(new SoftBitmapCache());
    }

    /**
     * type and holder are ignored; every call returns the shared loader.
     */
    private static <T> ImageLoader realGet(int type, T holder) {
        return defaultImageLoader;
    }

    public static ImageLoader get(int type, Context holder) {
        return realGet(type, holder);
    }

    public static ImageLoader get() {
        return defaultImageLoader;
    }

    public static void setPauseState(boolean pause) {
        if (null != defaultImageLoader) {
            defaultImageLoader.setPauseState(pause);
        }
    }
}
