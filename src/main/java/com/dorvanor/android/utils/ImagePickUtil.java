package com.dorvanor.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts the camera or the gallery from a fragment and reads the picked image back as a file
 * Uri. Results come to the fragment's onActivityResult with REQUEST_CODE_CAPTURE (64730) or
 * REQUEST_CODE_PICK_FROM_GALLERY (64731).
 */
public class ImagePickUtil {

	/**
	 * Both codes fit in the lower 16 bits, as FragmentActivity requires of request codes started
	 * from a fragment.
	 */
	public static final int REQUEST_CODE_CAPTURE = 64730;

	public static final int REQUEST_CODE_PICK_FROM_GALLERY = 64731;

	/**
	 * Opens the camera, which writes the photo to a new file in the app's external pictures dir.
	 * Returns that file's Uri, which the caller keeps because the camera result carries no data;
	 * null (after a toast) when there is no external storage or no camera app.
	 */
	public static Uri startCaptureIntent(Fragment fragment) {
		// getExternalFilesDir returns null when external storage is not available.
		File dir = AppInfo.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			Methods.showToast(R.string.no_sdcard_when_capture);
			return null;
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The time in the file name gives each capture a new file.
		Uri uri = Uri.fromFile(new File(dir, "capture_" + System.currentTimeMillis() + ".jpg"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		try {
			fragment.startActivityForResult(intent, REQUEST_CODE_CAPTURE);
		} catch (ActivityNotFoundException e) {
			Methods.showToast(R.string.intent_donot_support);
			return null;
		}
		return uri;
	}

	/**
	 * Opens the gallery to pick one image.
	 */
	public static void startPickFromGalleryIntent(Fragment fragment) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		try {
			fragment.startActivityForResult(intent, REQUEST_CODE_PICK_FROM_GALLERY);
		} catch (ActivityNotFoundException e) {
			Methods.showToast(R.string.intent_donot_support);
		}
	}

	/**
	 * The picked image as a file Uri: a file Uri is returned as it is, a content Uri is copied to
	 * a file in the cache folder "UploadImage". Null when the result has no Uri or the copy fails.
	 */
	public static Uri getImageUriFromGalleryResult(Activity activity, Intent data) {
		// data must not be null; a result that carries no Uri gives null.
		Uri uri = data.getData();
		if (uri == null) {
			return null;
		}
		// A file Uri already points at a readable file, so no copy is made.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri;
		}
		File file = new File(Methods.getCacheDirs("UploadImage"),
				"pick_" + System.currentTimeMillis() + ".jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = activity.getContentResolver().openInputStream(uri);
			// The resolver can return null instead of throwing.
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream; a read of 0 bytes just loops again.
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			out.flush();
			return Uri.fromFile(file);
		} catch (IOException e) {
			// The caller sees only null; the cause is only logged.
			e.printStackTrace();
			return null;
		} finally {
			// Both streams are closed on every path, the early null return included.
			Methods.closeQuietly(in);
			Methods.closeQuietly(out);
		}
	}

	/**
	 * The file Uri of the saved crop, put by CropImageActivity under EXTRA_IMAGE_URI.
	 */
	public static Uri getImageUriFromCropResult(Intent data) {
		// data must not be null; the result is null when the extra is absent.
		return data.getParcelableExtra(CropImageActivity.EXTRA_IMAGE_URI);
	}
}
