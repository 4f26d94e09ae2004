/*
 * Holds the mutable, per-request settings for loading an image. These are the placeholder and
 * failure resources, target size string, crop type, sync versus async execution, download and
 * memory switches, WebP preference and fade animation. Setters return this so calls can be
 * chained, and the copy constructor duplicates every field. parameterKeyString turns the size,
 * crop type, download and memory settings into one text key.
 */
package com.dorvanor.android.img.recycling;

import android.text.TextUtils;

import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.img.ImageLoaderUtils;
import com.dorvanor.android.utils.Methods;

public class LoadOptions {

    /**
     * Resource shown while a load runs; loadImage uses it only when greater than zero, so 0 means
     * no placeholder.
     */
    public int stubImage = 0;

    /**
     * Above zero is a resource id for failures, zero clears the image, negative leaves the view
     * untouched.
     */
    public int imageOnFail = 0;

    public String sizeString = ImageLoaderUtils.defaultSize();

    public ImageLoaderUtils.CropType cropType = ImageLoaderUtils.CropType.CROP_NOTHING;

    /**
     * When true, loadImage runs the load task on the calling thread instead of handing it to a
     * thread pool.
     */
    public boolean syncFlag = false;

    public boolean allowDownload = true;

    /**
     * When true, loadImage insists on being called from the UI thread.
     */
    public boolean createMemory = true;

    private boolean requestWebp = false;

    public boolean isProcessTransfer = false;

    public boolean animationForAsync = false;

    public LoadOptions() {
    }

    /**
     * Copies all ten fields, including the private requestWebp; a new field must be added here
     * too, or copies will silently take its default.
     */
    public LoadOptions(LoadOptions copyOptions) {
        stubImage = copyOptions.stubImage;
        imageOnFail = copyOptions.imageOnFail;
        sizeString = copyOptions.sizeString;
        cropType = copyOptions.cropType;
        syncFlag = copyOptions.syncFlag;
        allowDownload = copyOptions.allowDownload;
        createMemory = copyOptions.createMemory;
        requestWebp = copyOptions.requestWebp;
        isProcessTransfer = copyOptions.isProcessTransfer;
        animationForAsync = copyOptions.animationForAsync;
    }

    public LoadOptions setRequestWebp(boolean requestWebp) {
        // 只在非wifi下请求webp
        if (requestWebp && !Methods.checkIsWifi(TTApplication.getContext())) {
            this.requestWebp = true;
        } else {
            this.requestWebp = false;
        }
        return this;
    }

    public boolean getRequestWebp() {
        return requestWebp;
    }

    public LoadOptions setSize(int width, int height) {
        sizeString = ImageLoaderUtils.formatSize(width, height);
        return this;
    }

    public LoadOptions highQuality() {
        sizeString = ImageLoaderUtils.formatSize(0, 0);
        return this;
    }

    public boolean isHighQuality() {
        // The empty check also covers a null sizeString, since the field is public and can be
        // assigned freely.
        return !TextUtils.isEmpty(sizeString) && sizeString.equals(ImageLoaderUtils.formatSize(0, 0));
    }

    public String parameterKeyString() {
        // Joins four settings with '*', e.g. a size string s with CROP_NOTHING and the default
        // flags gives s*CROP_NOTHING*true*true; stubImage, imageOnFail, syncFlag, requestWebp,
        // isProcessTransfer and animationForAsync are left out, so options differing only in those
        // give the same string.
        StringBuilder builder = new StringBuilder(sizeString);
        builder.append("*");
        builder.append(cropType).append("*");
        builder.append(allowDownload).append("*");
        builder.append(createMemory);
        return builder.toString();
    }

    public static LoadOptions defaultOption() {
        return new LoadOptions();
    }

}
