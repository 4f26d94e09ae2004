package com.dorvanor.android.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decode helpers shared by the image loaders: common decode options, stream buffering and EXIF
 * orientation.
 */
public class ImageUtil {

    /**
     * Prepares options for a pixel decode after a bounds pass: inJustDecodeBounds is cleared and
     * the bitmap config is chosen. A null argument gives a new Options object.
     *
     * @param lowQuality true decodes as RGB_565 (half the memory, no alpha), false as ARGB_8888
     */
    public static BitmapFactory.Options generalOptions(BitmapFactory.Options options, boolean lowQuality) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        options.inJustDecodeBounds = false;
        // RGB_565 takes 2 bytes per pixel against 4 for ARGB_8888.
        options.inPreferredConfig = lowQuality ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        return options;
    }

    /**
     * Reads the stream to its end into a byte array; the stream is left open.
     */
    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int count;
        // read returns -1 only at end of stream; shorter reads just loop.
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Turns the bitmap upright according to the EXIF orientation of the file at path. Returns the
     * same bitmap when there is nothing to do or the EXIF data cannot be read; otherwise the
     * source bitmap is recycled and the transformed copy returned.
     */
    public static Bitmap processExifTransform(String path, Bitmap bitmap) {
        if (bitmap == null || path == null) {
            return bitmap;
        }
        int orientation;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // Unreadable EXIF leaves the image as decoded.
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
                // postScale applies after the rotation: rotate 90 first, then mirror horizontally.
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
            // ORIENTATION_NORMAL, undefined and unknown values need no change.
            default:
                return bitmap;
        }

        // createBitmap may hand back the source itself, hence the identity check before recycling.
        // filter true smooths the rotated pixels.
        Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (transformed != bitmap) {
            // Only a distinct source is recycled; recycling the returned bitmap would leave the
            // caller an unusable one.
            bitmap.recycle();
        }
        return transformed;
    }
}
