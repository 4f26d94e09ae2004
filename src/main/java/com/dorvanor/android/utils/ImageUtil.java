package com.dorvanor.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding, EXIF rotation and saving of local image files.
 */
public class ImageUtil {

	/**
	 * Decodes an image file at the smallest power-of-two reduction that still covers screenPercent
	 * percent of the screen (long edge against long edge, short against short). With lowMemory
	 * the pixels are decoded as RGB_565. Null when the file cannot be read or decoded.
	 */
	public static Bitmap DecodeFileDescriptor(String path, int screenPercent, boolean lowMemory) {
		// Decoded by path: a second decode from one descriptor would start where the bounds pass
		// stopped.
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size; no pixels are allocated and decodeFile returns null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A missing or non-image file gives no positive size, so null is returned before the full
		// decode.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}

		int imageLong = Math.max(options.outWidth, options.outHeight);
		int imageShort = Math.min(options.outWidth, options.outHeight);
		// Math.max keeps each target at 1 or more. With a target of 0 the loop below would keep
		// doubling until sampleSize overflowed.
		int targetLong = Math.max(1, AppInfo.screenHeightForPortrait * screenPercent / 100);
		int targetShort = Math.max(1, AppInfo.screenWidthForPortrait * screenPercent / 100);
		int sampleSize = 1;
		// Stops at the last halving that still covers both targets. Example: 4000x3000 image,
		// 1080x1920 screen, 50% gives targets 960 and 540. Sizes 2 and 4 fit, and 8 gives 500 <
		// 960, so sampleSize is 4 and the result is about 1000x750.
		while (imageLong / (sampleSize * 2) >= targetLong
				&& imageShort / (sampleSize * 2) >= targetShort) {
			sampleSize *= 2;
		}

		// Must be reset, or the second decode would again return only bounds.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = lowMemory ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Turns the bitmap upright as the file's EXIF orientation says, as the image loader does.
	 */
	public static Bitmap processExifTransform(String path, Bitmap bitmap) {
		return com.dorvanor.android.img.ImageUtil.processExifTransform(path, bitmap);
	}

	/**
	 * Writes the bitmap to the path (PNG for a ".png" name, JPEG otherwise), creating the folder
	 * if needed. With recycle the bitmap is recycled afterwards. True when the file was written.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path, boolean recycle) {
		if (bitmap == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			File file = new File(path);
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				// The mkdirs result is not checked. A folder that cannot be made shows up as an
				// IOException from the stream below, so false is returned.
				dir.mkdirs();
			}
			out = new FileOutputStream(file);
			boolean png = path.toLowerCase().endsWith(".png");
			boolean ok = bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
					90, out);
			out.flush();
			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The stream is closed before the bitmap is recycled. With recycle set, the bitmap is
			// recycled on failure too.
			Methods.closeQuietly(out);
			if (recycle) {
				bitmap.recycle();
			}
		}
	}
}
