/*
 * Decodes image files, input streams and resources into BitmapCache results sized for a requested
 * "width*height" string. Each decoder first reads only the bounds, then picks a sample size with
 * calcuteSampleSize from those bounds and the size string, and decodes with options from
 * ImageUtil.generalOptions. The file decoder can also cut a head strip or a centred square region,
 * and retries with a larger sample after OutOfMemoryError. The defaultSize and hightSize strings
 * are built on first use and reused after that.
 */
package com.dorvanor.android.img;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Methods;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoaderUtils
{
    
    /**
     * Joins width and height in size strings; formatSize writes the same character as a literal,
     * so parsing and formatting must change together.
     */
    public static final String TAG = "IMAGE_LOADER";
    public static final char WH_JOIN_CHAR = '*';
    public static final int MAX_IMAGE_WIDTH = 720;
    public static final int MAX_IMAGE_HEIGHT = 10240;

    
    public enum CropType {
        CROP_NOTHING,
        CROP_HEAD,
        CROP_MIDDLE,
    }

    /**
     * Result of one decode: realWidth and realHeight come from the bounds-only pass, sampleSize is
     * the one used by the last decode attempt, and cropType records whether a region decode
     * actually produced the bitmap.
     */
    public static class BitmapCache {
        public Bitmap bitmap;
        public int realWidth;
        public int realHeight;
        public int sampleSize;
        public CropType cropType = CropType.CROP_NOTHING;

    }

    /**
     * Twice the portrait screen width once AppInfo knows it, otherwise 2048; for example, a
     * 720-pixel-wide screen gives 1440.
     */
    public static int getMaxLimitSide()
    {
        return AppInfo.screenWidthForPortrait > 0 ? AppInfo.screenWidthForPortrait * 2 : 2048;
    }

    /**
     * Built once from AppInfo's portrait size, or from the display metrics if that size is not yet
     * known, and then cached in the static field, so later changes to the screen values are not
     * picked up.
     */
    public static String defaultSize()
    {
        // 默认尺寸为屏幕尺寸
        if (TextUtils.isEmpty(ImageLoaderUtils.defaultSize)) {
            if (AppInfo.screenWidthForPortrait > 0 && AppInfo.screenHeightForPortrait > 0)
            {
                defaultSize = formatSize(AppInfo.screenWidthForPortrait, AppInfo.screenHeightForPortrait);
            } else
            {
                DisplayMetrics dm = TTApplication.getContext().getResources().getDisplayMetrics();
                ImageLoaderUtils.defaultSize = formatSize(dm.widthPixels, dm.heightPixels);
            }
        }
        return ImageLoaderUtils.defaultSize;
    }

    public static String defaultSize = null;
    public static String hightSize = null;
    /**
     * Lazily formats MAX_IMAGE_WIDTH and MAX_IMAGE_HEIGHT, giving "720*10240".
     */
    public static String highQualitySize() {
        if (TextUtils.isEmpty(ImageLoaderUtils.hightSize)) {
            ImageLoaderUtils.hightSize = formatSize(MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
        }
        return ImageLoaderUtils.hightSize;
    }
    public static String formatSize(int width, int height) {
        return width + "*" + height;
    }
    /**
     * For "720*1280", the separator is at index 3 and the width is 720; a missing separator or one
     * at index 0 gives 0, and non-numeric text makes Integer.valueOf throw NumberFormatException.
     */
    public static int getSizeWidth(String size) {
        if (TextUtils.isEmpty(size)) return 0;

        int widthStop = size.indexOf(WH_JOIN_CHAR);
        if (widthStop <= 0) return 0;
        return Integer.valueOf(size.substring(0, widthStop));
    }

    /**
     * Takes everything after the first separator, so "720*1280" gives 1280 and a string without
     * the separator gives 0.
     */
    public static int getSizeHeight(String size) {
        if (TextUtils.isEmpty(size)) return 0;

        int heightStart = size.indexOf(WH_JOIN_CHAR);
        if (heightStart < 0 || heightStart >= size.length()) return 0;

        return Integer.valueOf(size.substring(heightStart + 1));
    }

    /**
     * 计算图片抽样率
     */
    public static int calcuteSampleSize(int realWidth, int realHeight, String size) {
        // Missing bounds or no target size means no downsampling.
        if (realWidth <= 0 || realHeight <= 0 || TextUtils.isEmpty(size)) {
            return 1;
        }


        int toWidth = getSizeWidth(size), toHeight = getSizeHeight(size);
        int inSampleSize = 1;
        // The height ratio is only a first candidate; the width branch below either takes the
        // smaller of the two ratios or resets the result to 1. For example, 1440x2560 against
        // "720*1280" gives min(2, 2) = 2, but 500x2560 gives 1 because the width does not exceed
        // 720.
        if (realHeight > toHeight && toHeight > 0) {
            // 需要抽样
            inSampleSize = (int) Math.ceil((float) realHeight / (float) toHeight);
        }
        if (realWidth > toWidth && toWidth > 0) {
            inSampleSize = Math.min((int) Math.ceil((float) realWidth / (float) toWidth), inSampleSize);
        } else {
            inSampleSize = 1;
        }
        return inSampleSize;
    }

    /**
     * Starts from calcuteSampleSize, which is at least 1, and keeps doubling until each side
     * divided by the sample fits getMaxLimitSide(); with a limit of 1440 and a width of 4000, the
     * sample goes 1, 2, 4, since 4000/4 = 1000.
     */
    public static int calcuteSamepleSizeLimitSide(int realWidth, int realHeight, String size)
    {
        int sampleSize = calcuteSampleSize(realWidth, realHeight, size);
        int maxSide = getMaxLimitSide();
        while (realWidth / sampleSize > maxSide)
        {
            sampleSize *= 2;
        }
        while (realHeight / sampleSize > maxSide)
        {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static final int DECODE_MEMORY_RETRY_COUNT = 3;
    
    /**
     * Returns null for an empty path or a decode error other than running out of memory; if the
     * file cannot be opened, it returns the cache with bounds filled in and no bitmap.
     */
    public static BitmapCache decodeFileToCache(String filePath, String size, CropType cropType) {

        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        if (TextUtils.isEmpty(size)) {
            size = defaultSize();
        }

        BitmapCache cache = new BitmapCache();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        cache.realHeight = options.outHeight;
        cache.realWidth = options.outWidth;
        
        int sample = calcuteSampleSize(options.outWidth, options.outHeight, size);
        // generalOptions may return a different Options object, so inSampleSize is set on its
        // result.
        options = ImageUtil.generalOptions(options, false);
        options.inSampleSize = sample;
        cache.sampleSize = sample;

        // 取得指定的需求尺寸，未指定时使用原图尺寸
        int dWidth = getSizeWidth(size), dHeight = getSizeHeight(size);
        if (dWidth <= 0) {
            dWidth = cache.realWidth;
        }
        if (dHeight <= 0) {
            dHeight = cache.realHeight;
        }


        // 如果是region分块加载模式的话，计算要显示的区域
        Rect rect = new Rect(0, 0, cache.realWidth, cache.realHeight);
        // Region decoding is only tried when Methods.fitApiLevel accepts GINGERBREAD_MR1, the
        // level that added BitmapRegionDecoder.
        if (cropType != CropType.CROP_NOTHING && Methods.fitApiLevel(Build.VERSION_CODES.GINGERBREAD_MR1)) {
            if (cropType == CropType.CROP_HEAD) {
                // 头部截取，按照宽度缩放
                int top = dHeight * cache.realWidth / dWidth;
                if (top < cache.realHeight) {
                    rect = new Rect(0, 0, cache.realWidth, top);
                } else {
                    cropType = CropType.CROP_NOTHING;
                }
            } else if (cropType == CropType.CROP_MIDDLE) {
                // Centred square on the shorter side: 1080x1920 gives side 1080, offsetY 420 and
                // the rectangle (0,420,1080,1500); a square image has both offsets at 0 and falls
                // back to a plain decode.
                int side = Math.min(cache.realWidth, cache.realHeight);
                int offsetX = (cache.realWidth - side) / 2;
                int offsetY = (cache.realHeight - side) / 2;
                if (offsetX <= 0 && offsetY <= 0) {
                    cropType = CropType.CROP_NOTHING;
                } else {
                    rect = new Rect(offsetX, offsetY, offsetX + side, offsetY + side);
                }
            }
        }

        InputStream is = null;
        try {
            FileInputStream fs = new FileInputStream(filePath);
            is = fs;

            // 尝试多次解码，防止OOM失败
            for (int i = 0; i < DECODE_MEMORY_RETRY_COUNT; ++i) {
                try {
                    if (cropType != CropType.CROP_NOTHING && Methods.fitApiLevel(Build.VERSION_CODES.GINGERBREAD_MR1)) {
                        cache.cropType = cropType;
                        try {
                            BitmapRegionDecoder bm = BitmapRegionDecoder.newInstance(filePath, true);
                            // The rectangle is in original-image pixels; inSampleSize from options
                            // still scales the decoded region.
                            cache.bitmap = bm.decodeRegion(rect, options);
                            if (cache.bitmap == null) {
                                Log.e(TAG, "regionDecoder return null, try to normal decode");
                                throw new RuntimeException("decode failed");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            cache.cropType = CropType.CROP_NOTHING;
                            cache.bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
                        }
                    } else {
                        cache.bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
                    }
                    break;
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "OutOfMemoryError, try to decrease inSampleSize");
                    sample *= 2;
                    options.inSampleSize = sample;
                    cache.sampleSize = sample;
                } catch (Exception e) {
                    // 解码错误
                    e.printStackTrace();
                    // Decode errors that are not memory errors give up at once and report null
                    // instead of a partial cache.
                    cache = null;
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            // 文件打不开时返回未解码的缓存信息
        } finally {
            // Runs on every path, including the one where the file was not found and is still
            // null.
            Methods.closeQuietly(is);
        }

        return cache;
    }
    /**
     * Decodes at full resolution without a bounds pass, so realWidth and realHeight stay 0; after
     * OutOfMemoryError the sample rises by one each time (1, 2, 3) rather than doubling.
     */
    public static BitmapCache decodeFileExactToCache(String filePath) {
        if (TextUtils.isEmpty(filePath)) return null;

        BitmapCache cache = new BitmapCache();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options = ImageUtil.generalOptions(options, false);
        options.inSampleSize = 1;
        cache.sampleSize = options.inSampleSize;

        // 尝试多次解码，防止OOM失败
        for (int i = 0; i < DECODE_MEMORY_RETRY_COUNT; ++i) {
            try {
                // Recorded before each attempt so the cache shows the sample that produced the
                // bitmap, or the last one tried.
                cache.sampleSize = options.inSampleSize;
                cache.bitmap = BitmapFactory.decodeFile(filePath, options);
                break;
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "OutOfMemoryError, try to decrease inSampleSize");
                options.inSampleSize++;
            } catch (Exception e) {
                // 解码错误
                e.printStackTrace();
                cache = null;
                break;
            }
        }

        return cache;
    }

    /**
     * Reads the whole stream into memory so the same bytes can be decoded twice, once for bounds
     * and once for pixels; a read failure returns null.
     */
    public static BitmapCache decodeInputStreamToCache(InputStream is, String size) {
        if (is == null) return null;

        if (TextUtils.isEmpty(size)) {
            size = defaultSize();
        }

        BitmapCache cache = null;

        byte[] buff = null;
        try {
            buff = ImageUtil.readStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            return cache;
        }
        cache = new BitmapCache();

        // save bounds
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
        cache.realHeight = options.outHeight;
        cache.realWidth = options.outWidth;

        // calculate sample size and decode
        cache.sampleSize = calcuteSampleSize(options.outWidth, options.outHeight, size);
        options = ImageUtil.generalOptions(options, false);
        options.inSampleSize = cache.sampleSize;

        // Only Exception is caught here, so an OutOfMemoryError from this single attempt reaches
        // the caller.
        try {
            cache.bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
        } catch (Exception e) {
            e.printStackTrace();
            cache = null;
        }

        return cache;
    }

    /**
     * A resource id of zero or below, or no Resources, returns null before anything is decoded.
     */
    public static BitmapCache decodeResourceToCache(Resources res, int resId, String size) {

        if (res == null || resId <= 0) return null;

        if (TextUtils.isEmpty(size)) {
            size = defaultSize();
        }

        BitmapCache cache = new BitmapCache();

        // save bounds
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        cache.realHeight = options.outHeight;
        cache.realWidth = options.outWidth;

        // calculate sample size and decode
        cache.sampleSize = calcuteSampleSize(options.outWidth, options.outHeight, size);
        options = ImageUtil.generalOptions(options, false);
        options.inSampleSize = cache.sampleSize;

        try {
            cache.bitmap = BitmapFactory.decodeResource(res, resId, options);
        } catch (Exception e) {
            e.printStackTrace();
            cache = null;
        }

        return cache;
    }


}
