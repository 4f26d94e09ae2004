package com.dorvanor.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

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
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}

		int imageLong = Math.max(options.outWidth, options.outHeight);
		int imageShort = Math.min(options.outWidth, options.outHeight);
		int targetLong = Math.max(1, AppInfo.screenHeightForPortrait * screenPercent / 100);
		int targetShort = Math.max(1, AppInfo.screenWidthForPortrait * screenPercent / 100);
		int sampleSize = 1;
		while (imageLong / (sampleSize * 2) >= targetLong
				&& imageShort / (sampleSize * 2) >= targetShort) {
			sampleSize *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = lowMemory ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Turns the bitmap upright as the file's EXIF orientation says. Returns the same bitmap when
	 * no change is needed; otherwise a new one, and the old one is recycled.
	 */
	public static Bitmap processExifTransform(String path, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int orientation;
		try {
			orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			return bitmap;
		}

		Matrix matrix = new Matrix();
		switch (orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			matrix.setScale(1, -1);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(-90);
			break;
		default:
			return bitmap;
		}

		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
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
			Methods.closeQuietly(out);
			if (recycle) {
				bitmap.recycle();
			}
		}
	}
}
