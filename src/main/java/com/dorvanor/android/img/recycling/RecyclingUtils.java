package com.dorvanor.android.img.recycling;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.img.ImageLoaderUtils;
import com.dorvanor.android.img.ImageUtil;
import com.dorvanor.android.img.recycling.drawable.RecyclingBitmapDrawable;
import com.dorvanor.android.utils.Md5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Uri schemes, memory-cache keys and the decoders used by the recycling image loader. Every
 * decoder honours LoadOptions: sizeString picks the sample size ("0*0" keeps full quality, limited
 * only by getMaxLimitSide), cropType the decoded region, isProcessTransfer applies the EXIF
 * orientation, and createMemory false only makes sure the source is available without decoding.
 */
public class RecyclingUtils {

    /**
     * Connect timeout in milliseconds: 15 s.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;

    /**
     * Read timeout in milliseconds: 30 s, per blocking read.
     */
    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * Uri schemes the loader understands; a uri is "scheme://" followed by the path, the resource
     * id for DRAWABLE or the asset name for ASSETS.
     */
    public enum Scheme {
        /**
         * ofUri tries these in declaration order, so UNKNOWN (prefix "://") is checked last.
         */
        HTTP("http"), HTTPS("https"), FILE("file"), CONTENT("content"), ASSETS("assets"), DRAWABLE("drawable"), UNKNOWN("");

        private final String uriPrefix;

        Scheme(String scheme) {
            uriPrefix = scheme + "://";
        }

        public static Scheme ofUri(String uri) {
            if (uri != null) {
                for (Scheme scheme : values()) {
                    if (scheme.belongsTo(uri)) {
                        return scheme;
                    }
                }
            }
            return UNKNOWN;
        }

        private boolean belongsTo(String uri) {
            return uri.toLowerCase(Locale.US).startsWith(uriPrefix);
        }

        /**
         * Adds this scheme to a path, e.g. FILE.wrap("/sdcard/a.jpg") gives "file:///sdcard/a.jpg".
         */
        public String wrap(String path) {
            return uriPrefix + path;
        }

        /**
         * Removes this scheme from a uri; the uri must belong to it.
         */
        public String crop(String uri) {
            if (!belongsTo(uri)) {
                // A uri with another scheme is rejected rather than cut at the wrong place.
                throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, uriPrefix));
            }
            return uri.substring(uriPrefix.length());
        }
    }

    /**
     * Failure of an http load, told apart by errorCode.
     */
    public static class ImageLoadException extends Exception {

        /** Connection, http status or transfer failed */
        public static final int NETWORK_EXCEPTION = 1;

        /** Not in the disk cache and LoadOptions.allowDownload is false */
        public static final int DONOT_ALLOW_DOWNLOAD = 2;

        public final int errorCode;

        public ImageLoadException(int errorCode, String message, Throwable cause) {
            super(message, cause);
            this.errorCode = errorCode;
        }
    }

    /**
     * The given share of the VM's maximum memory, in KB.
     */
    public static int getMemCacheSizePercent(float percent) {
        // percent is a fraction. Example: 0.125 with a 268435456-byte max gives 32768 KB.
        return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }

    /**
     * Bytes held by the drawable's bitmap.
     */
    public static int getBitmapSize(RecyclingBitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        // Counts the whole allocation, which can exceed width*height*bytes-per-pixel for a reused
        // buffer.
        return bitmap != null ? bitmap.getAllocationByteCount() : 0;
    }

    /**
     * Key of the decoded result: the uri plus the options that change the bitmap. allowDownload
     * and createMemory are left out, so a copy decoded from disk is found with download allowed.
     */
    public static String getMemoryCacheKey(String uri, LoadOptions options) {
        StringBuilder builder = new StringBuilder(uri);
        // A null sizeString appends "null", so it keys apart from an empty one even though both
        // decode at the default size.
        builder.append("#").append(options.sizeString);
        builder.append("#").append(options.cropType);
        // Without this, an upright and a raw decode of the same file would share one key.
        if (options.isProcessTransfer) {
            builder.append("#exif");
        }
        return builder.toString();
    }

    public static String wrapResIdString(int resId) {
        return String.valueOf(resId);
    }

    /**
     * Resource id of another package, as "package/id".
     */
    public static String wrapResIdString(int resId, String packageName) {
        return packageName + "/" + resId;
    }

    /**
     * Reads the id back from wrapResIdString; a plain decimal id is accepted too. Returns 0 when
     * there is no id.
     */
    public static int parseWrapResIdString(String wrapString) {
        if (TextUtils.isEmpty(wrapString)) {
            return 0;
        }
        try {
            // Only the text after the last '/' is parsed: "pkg/123" and "123" both give 123.
            // Non-numeric text gives 0.
            return Integer.parseInt(wrapString.substring(wrapString.lastIndexOf('/') + 1).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Decodes a DRAWABLE-scheme uri from this application's resources.
     */
    public static Drawable decodeLocalDrawable(Context context, String uri, LoadOptions options) {
        // crop throws IllegalArgumentException for a uri outside the DRAWABLE scheme.
        int resId = parseWrapResIdString(Scheme.DRAWABLE.crop(uri));
        // Ids of 0 or below are never decoded. With createMemory false, a local resource needs no
        // preparing.
        if (resId <= 0 || !options.createMemory) {
            return null;
        }
        return decodeResourceDrawable(context.getResources(), resId, uri, options);
    }

    public static Drawable decodeLocalDrawable(String uri, LoadOptions options) {
        return decodeLocalDrawable(TTApplication.getContext(), uri, options);
    }

    /**
     * Decodes a DRAWABLE-scheme uri (made by wrapResIdString(int, String)) from another package's
     * resources.
     */
    public static Drawable decodeRemoteDrawable(String uri, LoadOptions options, Resources remoteRes) throws Resources.NotFoundException {
        int resId = parseWrapResIdString(Scheme.DRAWABLE.crop(uri));
        // Unlike the local variant, the id is not checked here and goes to decodeResourceDrawable
        // as parsed.
        if (!options.createMemory) {
            return null;
        }
        return decodeResourceDrawable(remoteRes, resId, uri, options);
    }

    /**
     * Loads an http(s) image: from the disk cache (getExternalCacheDir()/img/md5(url), else
     * getCacheDir()/img) when present, otherwise downloaded into it, or into memory when there is
     * no cache dir. Progress goes to the listener on uiHandler (or on this thread without one).
     */
    public static Drawable decodeHttpToDrawable(String uri, LoadOptions options, Handler uiHandler, ImageLoadingListener listener)
            throws ImageLoadException, IOException {
        File cacheFile = findHttpCacheFile(uri);
        if (cacheFile == null) {
            // Cache miss with downloading forbidden.
            if (!options.allowDownload) {
                throw new ImageLoadException(ImageLoadException.DONOT_ALLOW_DOWNLOAD, "not cached: " + uri, null);
            }
            File target = newHttpCacheFile(uri);
            // No cache dir can be made, so the bytes stay in memory only and nothing is cached for
            // the next load. With createMemory false they are dropped.
            if (target == null) {
                byte[] data = download(uri, null, options, uiHandler, listener);
                return options.createMemory ? createDrawable(uri, decodeBitmap(null, data, options)) : null;
            }
            download(uri, target, options, uiHandler, listener);
            // From here on, a fresh download is decoded exactly like a cache hit.
            cacheFile = target;
        }
        // With createMemory false, having the file on disk is the whole result.
        if (!options.createMemory) {
            return null;
        }
        return createDrawable(uri, decodeBitmap(cacheFile.getAbsolutePath(), null, options));
    }

    /**
     * Decodes a local file; path may still carry the "file://" scheme.
     */
    public static Drawable decodeFileToDrawable(String path, LoadOptions options) throws IOException {
        String filePath = Scheme.ofUri(path) == Scheme.FILE ? Scheme.FILE.crop(path) : path;
        // Checked before the createMemory test, so that mode still reports a missing file.
        if (!new File(filePath).exists()) {
            throw new FileNotFoundException(filePath);
        }
        if (!options.createMemory) {
            return null;
        }
        Bitmap bitmap = decodeBitmap(filePath, null, options);
        if (options.isProcessTransfer) {
            bitmap = ImageUtil.processExifTransform(filePath, bitmap);
        }
        // The drawable carries path as passed, scheme included.
        return createDrawable(path, bitmap);
    }

    /**
     * Decodes the whole stream and closes it. A null stream (e.g. a contact without photo) gives
     * null.
     */
    public static Drawable decodeInputStreamToDrawable(String uri, InputStream is, LoadOptions options) throws IOException {
        if (is == null) {
            return null;
        }
        byte[] data;
        try {
            data = ImageUtil.readStream(is);
        } finally {
            // Closed before the createMemory check, so every return path releases the stream,
            // failures included.
            is.close();
        }
        if (!options.createMemory) {
            return null;
        }
        return createDrawable(uri, decodeBitmap(null, data, options));
    }

    public static InputStream getStreamFromContent(String uri) throws FileNotFoundException {
        return TTApplication.getContext().getContentResolver().openInputStream(Uri.parse(uri));
    }

    /**
     * Photo of a contact uri (content://com.android.contacts/contacts/...); null when it has none.
     */
    public static InputStream getStreamFromContentToContact(String uri) {
        return ContactsContract.Contacts.openContactPhotoInputStream(TTApplication.getContext().getContentResolver(), Uri.parse(uri));
    }

    public static InputStream getStreamFromAssets(String uri) throws IOException {
        return TTApplication.getContext().getAssets().open(Scheme.ASSETS.crop(uri));
    }

    private static RecyclingBitmapDrawable createDrawable(String uri, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return new RecyclingBitmapDrawable(TTApplication.getContext().getResources(), bitmap, uri);
    }

    /**
     * Bitmap resources are sampled to the requested size and become a RecyclingBitmapDrawable;
     * other drawables (shapes, selectors...) are returned as the resources give them.
     */
    private static Drawable decodeResourceDrawable(Resources res, int resId, String uri, LoadOptions options) {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, decodeOptions);
        // Non-bitmap resources (XML shapes, selectors) give no bounds, so the resources build them
        // directly, unsampled.
        if (decodeOptions.outWidth <= 0 || decodeOptions.outHeight <= 0) {
            return res.getDrawable(resId);
        }
        int sampleSize = ImageLoaderUtils.calcuteSamepleSizeLimitSide(decodeOptions.outWidth, decodeOptions.outHeight, sizeOf(options));
        // generalOptions clears inJustDecodeBounds on the reused options, so this second decode
        // returns pixels.
        decodeOptions = ImageUtil.generalOptions(decodeOptions, false);
        decodeOptions.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, decodeOptions);
        if (bitmap == null) {
            return null;
        }
        return new RecyclingBitmapDrawable(res, bitmap, uri);
    }

    private static String sizeOf(LoadOptions options) {
        // A null or empty sizeString falls back to the default size.
        return TextUtils.isEmpty(options.sizeString) ? ImageLoaderUtils.defaultSize() : options.sizeString;
    }

    /**
     * Decodes either the file at path or data, sampled to options.sizeString and cut to
     * options.cropType.
     */
    private static Bitmap decodeBitmap(String path, byte[] data, LoadOptions options) throws IOException {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // First pass reads only the dimensions and allocates no pixels.
        decodeOptions.inJustDecodeBounds = true;
        if (path != null) {
            BitmapFactory.decodeFile(path, decodeOptions);
        } else {
            BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        }
        int realWidth = decodeOptions.outWidth;
        int realHeight = decodeOptions.outHeight;
        // Not decodable as an image: null, which createDrawable passes on as null.
        if (realWidth <= 0 || realHeight <= 0) {
            return null;
        }
        String size = sizeOf(options);
        int sampleSize = ImageLoaderUtils.calcuteSamepleSizeLimitSide(realWidth, realHeight, size);
        decodeOptions = ImageUtil.generalOptions(decodeOptions, false);
        decodeOptions.inSampleSize = sampleSize;

        // The region is in full-resolution coordinates; inSampleSize still shrinks the region
        // decode.
        Rect region = cropRegion(realWidth, realHeight, size, options.cropType);
        if (region != null) {
            BitmapRegionDecoder decoder = path != null ? BitmapRegionDecoder.newInstance(path, false)
                    : BitmapRegionDecoder.newInstance(data, 0, data.length, false);
            try {
                Bitmap bitmap = decoder.decodeRegion(region, decodeOptions);
                // A failed region decode falls through to the whole-image decode, so the result
                // may come back uncropped.
                if (bitmap != null) {
                    return bitmap;
                }
            } finally {
                // The decoder holds native memory and is released whichever way the decode went.
                decoder.recycle();
            }
        }
        if (path != null) {
            return BitmapFactory.decodeFile(path, decodeOptions);
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
    }

    /**
     * Region to decode for the crop type, as ImageLoaderUtils.decodeFileToCache does: CROP_HEAD
     * keeps the top part with the requested aspect ratio, CROP_MIDDLE the centred square. Null
     * means the whole image.
     */
    private static Rect cropRegion(int realWidth, int realHeight, String size, ImageLoaderUtils.CropType cropType) {
        if (cropType == ImageLoaderUtils.CropType.CROP_HEAD) {
            int width = ImageLoaderUtils.getSizeWidth(size);
            int height = ImageLoaderUtils.getSizeHeight(size);
            if (width <= 0 || height <= 0) {
                return null;
            }
            // Example: size 200*100 on an 800x1000 image gives bottom = 100 * 800 / 200 = 400, so
            // the top 800x400 is kept at 2:1. If bottom reaches realHeight, the whole image is
            // used.
            int bottom = height * realWidth / width;
            return bottom < realHeight ? new Rect(0, 0, realWidth, bottom) : null;
        } else if (cropType == ImageLoaderUtils.CropType.CROP_MIDDLE) {
            // Example: 800x600 gives side 600, offsetX 100 and offsetY 0, so the region is (100,
            // 0, 700, 600).
            int side = Math.min(realWidth, realHeight);
            int offsetX = (realWidth - side) / 2;
            int offsetY = (realHeight - side) / 2;
            // Both offsets are 0 when the sides differ by at most 1 (e.g. 601x600), so nothing is
            // cut.
            if (offsetX <= 0 && offsetY <= 0) {
                return null;
            }
            return new Rect(offsetX, offsetY, offsetX + side, offsetY + side);
        }
        return null;
    }

    private static String cacheFileName(String url) {
        // Lowercased and trimmed before hashing, so urls differing only in case or surrounding
        // spaces share one cache file.
        return Md5.toMD5(url.toLowerCase().trim());
    }

    /**
     * Cached copy of url, looked up in external then internal cache dir, as ImageLoader does.
     */
    private static File findHttpCacheFile(String url) {
        Context context = TTApplication.getContext();
        // External cache first. getExternalCacheDir returns null when external storage is
        // unavailable, hence the null check.
        File[] dirs = {context.getExternalCacheDir(), context.getCacheDir()};
        for (File dir : dirs) {
            if (dir != null) {
                File file = new File(new File(dir, "img"), cacheFileName(url));
                if (file.exists()) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Where a download of url is saved: the first cache dir whose img folder exists or can be
     * made; null when none can.
     */
    private static File newHttpCacheFile(String url) {
        Context context = TTApplication.getContext();
        File[] dirs = {context.getExternalCacheDir(), context.getCacheDir()};
        for (File dir : dirs) {
            if (dir != null) {
                File imgDir = new File(dir, "img");
                // If the img folder cannot be made here, the next dir is tried.
                if (imgDir.exists() || imgDir.mkdirs()) {
                    return new File(imgDir, cacheFileName(url));
                }
            }
        }
        return null;
    }

    /**
     * Downloads url into target (through a temporary file renamed at the end) or, when target is
     * null, into memory and returns the bytes. Network failures become NETWORK_EXCEPTION; write
     * failures stay IOExceptions (e.g. a full disk).
     */
    private static byte[] download(String url, File target, LoadOptions options, final Handler uiHandler,
            final ImageLoadingListener listener) throws ImageLoadException, IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        // The temp file sits beside the target, so the rename stays within one directory.
        // findHttpCacheFile looks only for the final name and never sees a partial file.
        File tempFile = target != null ? new File(target.getParentFile(), target.getName() + ".tmp") : null;
        boolean needProgress = listener != null && listener.onNeedProgress();
        try {
            int total;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                // Asks for WebP first and other image types at lower preference, only when the
                // options request it.
                if (options.getRequestWebp()) {
                    connection.setRequestProperty("Accept", "image/webp,image/*;q=0.8");
                }
                int code = connection.getResponseCode();
                // Anything but 200 is a network failure, including a redirect HttpURLConnection
                // does not follow itself (such as one across protocols).
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new ImageLoadException(ImageLoadException.NETWORK_EXCEPTION, "http status " + code + ": " + url, null);
                }
                // -1 when the server sends no length; then no progress is reported.
                total = connection.getContentLength();
                in = connection.getInputStream();
            } catch (IOException e) {
                // Only IOExceptions are wrapped here. The ImageLoadException thrown for a bad
                // status is not an IOException and passes through as is.
                throw new ImageLoadException(ImageLoadException.NETWORK_EXCEPTION, e.getMessage(), e);
            }

            // Failing to open the output stays a plain IOException, since it is a storage problem.
            out = tempFile != null ? new FileOutputStream(tempFile) : new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int downloaded = 0;
            int lastPercent = 0;
            while (true) {
                int count;
                try {
                    count = in.read(buffer);
                } catch (IOException e) {
                    // Read errors are network failures; write errors below are not wrapped.
                    throw new ImageLoadException(ImageLoadException.NETWORK_EXCEPTION, e.getMessage(), e);
                }
                if (count == -1) {
                    break;
                }
                out.write(buffer, 0, count);
                downloaded += count;
                if (needProgress && total > 0) {
                    // The long product avoids int overflow, since downloaded * 100 passes
                    // Integer.MAX_VALUE beyond about 21 MB.
                    int percent = (int) (downloaded * 100L / total);
                    // Reports when the percentage has advanced by at least INTERVAL_PROGRESS since
                    // the last report, and always at the final byte.
                    if (percent - lastPercent >= ImageLoadingListener.INTERVAL_PROGRESS || downloaded >= total) {
                        lastPercent = percent;
                        postProgress(uiHandler, listener, downloaded, total);
                    }
                }
            }
            // Closed before the rename so all data is in the file. The second close in finally is
            // harmless.
            out.close();
            if (tempFile != null) {
                // Any old copy is removed first, since File.renameTo may fail onto an existing
                // file.
                target.delete();
                if (!tempFile.renameTo(target)) {
                    throw new IOException("rename failed: " + tempFile);
                }
                // In file mode the caller reads the target, so no bytes are returned.
                return null;
            }
            return ((ByteArrayOutputStream) out).toByteArray();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            // A successful rename leaves no temp file, so this only clears the remains of a failed
            // download.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    private static void postProgress(Handler uiHandler, final ImageLoadingListener listener, final int downloaded, final int total) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // downloaded and total are captured as finals, so a posted call reports the values
                // at posting time.
                listener.onLoadingProgress(downloaded, total);
            }
        };
        if (uiHandler != null) {
            uiHandler.post(runnable);
        } else {
            // Without a handler, the listener runs synchronously on the downloading thread.
            runnable.run();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                // Close errors are ignored: the outcome is already settled, or another exception
                // is propagating.
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
