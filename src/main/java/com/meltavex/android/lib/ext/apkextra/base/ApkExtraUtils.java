package com.meltavex.android.lib.ext.apkextra.base;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads extra data written into a package file after it was built: a JSON object kept as the
 * zip comment of the apk, so it can change without rebuilding or re-signing.
 */
public class ApkExtraUtils {

	/**
	 * Gives null when the file cannot be read, has no comment, or the comment is not a JSON
	 * object.
	 */
	public static JSONObject getApkExtraData(String apkPath) {
		ZipFile apk = null;
		try {
			apk = new ZipFile(apkPath);
			String comment = apk.getComment();
			// A blank comment is handled here because JSONObject would throw on it.
			if (comment == null || comment.trim().length() == 0) {
				return null;
			}
			return new JSONObject(comment);
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		} finally {
			if (apk != null) {
				try {
					// A close failure is ignored, since the result is already decided.
					apk.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
