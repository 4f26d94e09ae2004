package com.dorvanor.android.share;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Robolectric's ShadowWallpaperManager, which names an SDK 36 class
 * (android.app.wallpaper.WallpaperDescription) and so cannot be loaded over SDK 35; the share
 * popup asks the wallpaper size to lay out its progress overlay.
 */
@Implements(WallpaperManager.class)
public class NoWallpaperManager {

    @Implementation
    protected int getDesiredMinimumWidth() {
        // Zero for both sizes is enough for the share popup's overlay layout.
        return 0;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return 0;
    }
}
