/*
 * A string-keyed memory cache of ImageLoaderUtils.BitmapCache values, each held through a
 * SoftReference so the garbage collector may clear it when memory runs low.
 */
package com.dorvanor.android.img;

import com.dorvanor.android.img.memory.BaseMemoryCache;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * 软引用的bitmap缓存
 * 
 *
 */
public class SoftBitmapCache extends BaseMemoryCache<String, ImageLoaderUtils.BitmapCache>{

	@Override
	protected Reference<ImageLoaderUtils.BitmapCache> createReference(ImageLoaderUtils.BitmapCache value) {
		return new SoftReference<ImageLoaderUtils.BitmapCache>(value);
	}

	
}
