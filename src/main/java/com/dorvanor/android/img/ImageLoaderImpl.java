/*
 * Adds a memory cache in front of ImageLoader. Each entry point stamps the request with an
 * ordering index and wraps the caller's response before delegating to the base class. The wrapper
 * stores any bitmap not served from memory under a key built from the request type plus its path
 * or resource id. It then forwards to the caller only a live bitmap and reports anything else as a
 * failure. Lookups drop recycled entries and reject an entry decoded at a coarser sample than the
 * request needs, unless the request allows a quick response.
 */
package com.dorvanor.android.img;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dorvanor.android.img.memory.MemoryCacheAware;

class ImageLoaderImpl extends ImageLoader {

    public ImageLoaderImpl(MemoryCacheAware<String, ImageLoaderUtils.BitmapCache> memoryCache) {
        this.memoryCache = memoryCache;
    }

    @Override
    public void clearMemoryCache() {
        memoryCache.clear();
    }

    /**
     * Wraps the caller's response: success(bc, from) stores into the cache, and success(bitmap)
     * forwards a usable bitmap or reports failure.
     */
    class ResponseWrapper extends Response {
        public ResponseWrapper(Request request, Response response) {
            assert(request != null);
            assert(response != null);
            this.request = request;
            this.response = response;
        }

        @Override
        public void success(ImageLoaderUtils.BitmapCache bc, int from) {
            // results that did not come from the memory cache get cached
            if (from != FROM_MEMORY) {
                String key = getMemoryKey(request);
                // Skips an empty key and a missing or recycled bitmap, so the cache never holds an
                // unusable entry from here.
                if (!TextUtils.isEmpty(key) && bc.bitmap != null && !bc.bitmap.isRecycled()) {
                    memoryCache.put(key, bc);
                }
            }
            super.success(bc, from);
        }

        @Override
        public void success(Bitmap bitmap) {
            if (DEBUG) Log.d(TAG, "ImageLoader.success(), request: " + requestToString(request));
            // A null or recycled bitmap reaches the caller as failed() instead of being passed on.
            if (bitmap != null && !bitmap.isRecycled()) {
                response.success(bitmap);
            } else {
                response.failed();
            }
        }

        @Override
        public void failed() {
            Log.e(TAG, "ImageLoader.failed(), request: " + requestToString(request));
            response.failed();
        }

        Request request;
        Response response;
    }

    Request initRequest(Request r) {
        // Only a request whose index is zero or negative gets a new one, so a request passed in
        // again keeps its first number.
        if (r != null && r.__index <= 0) {
            r.__index = mCount.getAndIncrement();
            if (DEBUG) {
                Log.d(TAG, "ImageLoader.initRequest(), request: " + requestToString(r));
            }
        }
        return r;
    }

    Response initResponse(Request req, Response response) {
        // An already wrapped response passes through, so going through another of these overrides
        // does not wrap it twice; null stays null.
        if (response instanceof ResponseWrapper || response == null) {
            return response;
        } else {
            return new ResponseWrapper(req, response);
        }
    }

    @Override
    public boolean get(Request request, Response response) {
        return super.get(initRequest(request), initResponse(request, response));
    }

    @Override
    public boolean get(View view, Request request, Response response) {
        return super.get(view, initRequest(request), initResponse(request, response));
    }

    @Override
    public boolean getSyncRequest(Request request, Response response) {
        return super.getSyncRequest(initRequest(request), initResponse(request, response));
    }

    @Override
    public boolean getResource(Resources resources, Request request, Response response) {
        return super.getResource(resources, initRequest(request), initResponse(request, response));
    }

    @Override
    public boolean getAsset(Request request, Response response) {
        return super.getAsset(initRequest(request), initResponse(request, response));
    }

    @Override
    protected void getNet(Request request, Response response) {
        super.getNet(initRequest(request), initResponse(request, response));
    }

    @Override
    public void clearCachedItem(Request request) {
        String key = getMemoryKey(request);
        if (!TextUtils.isEmpty(key)) {
            if (DEBUG) {
                Log.v(TAG, "remove cache, key: " + key);
            }
            memoryCache.remove(key);
        }
    }

    @Override
    public ImageLoaderUtils.BitmapCache getInnerMemoryCache(Request request) {
        ImageLoaderUtils.BitmapCache mc = null;
        String key = getMemoryKey(request);
        if (!TextUtils.isEmpty(key)) {
            mc = memoryCache.get(key);
            if (mc != null) {
                // A recycled or empty entry is removed so later lookups don't find it again.
                if (mc.bitmap == null || mc.bitmap.isRecycled()) {
                    mc = null;
                    memoryCache.remove(key);
                } else {
                    // Example: with a cached sampleSize of 4, a request needing 2 misses and is
                    // loaded again, while one needing 4 or 8 is served from memory.
                    int sample = ImageLoaderUtils.calcuteSampleSize(mc.realWidth, mc.realHeight, request.getSize());
                    if (sample < mc.sampleSize && !request.isQuickResponseEnable()) {
                        mc = null;
                    }
                }
            }
        }
        return mc;
    }

    @Override
    public Bitmap getMemoryCache(Request request) {
        ImageLoaderUtils.BitmapCache mc = getInnerMemoryCache(request);
        if (mc == null || mc.bitmap == null || mc.bitmap.isRecycled()) {
            return null;
        } else {
            return mc.bitmap;
        }
    }

    @Override
    public void saveMemoryCache(Request request, ImageLoaderUtils.BitmapCache cache) {
        String key = getMemoryKey(request);
        // cache.bitmap must not be null, since it is dereferenced here.
        if (!TextUtils.isEmpty(key) && cache != null && !cache.bitmap.isRecycled()) {
            ImageLoaderUtils.BitmapCache mc = memoryCache.get(key);
            if (mc != null) {
                if(mc.bitmap.isRecycled()) {
                    memoryCache.remove(key);
                    mc = null;
                }
            }
            // Replaces only for a strictly smaller sample: with 4 stored, a new 2 replaces it
            // while a new 4 or 8 is dropped.
            if (mc != null) {
                if (mc.sampleSize > cache.sampleSize) {   // 保留尺寸大的那一个来缓存
                    memoryCache.put(key, cache);
                }
            } else {
                memoryCache.put(key, cache);
            }
        }
    }

    /**
     * The key is the type followed by "_", then resId for a resource or path otherwise, for example
     * "2_123". A null path gives "1_null".
     */
    String getMemoryKey(Request request) {
        if (request == null) {
            return null;
        }
        String key = "";
        final int type = request.type();
        key = key + type + "_";
        if (type == Request.TYPE_RESOURCE) {
            key = key + request.resId();
        } else {
            key = key + request.path();
        }
        return key;
    }

    /**
     * Set by the constructor; every cache read, write and removal in this class goes through it.
     */
    private MemoryCacheAware<String, ImageLoaderUtils.BitmapCache> memoryCache = null;
}
