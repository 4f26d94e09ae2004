/*
 * Resolves, opens and deletes files under the sound cache directory, addressed by a category
 * subdirectory plus a file name, and adds storage checks and a stream reader. Category lookups go
 * through the private getAndCreateAbsolutePath, which throws on an empty category or name and
 * returns null when the directory is absent. The public helpers turn that null into a null stream
 * or false, and only the output path creates the directory.
 */
package com.dorvanor.android.sound;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.dorvanor.android.utils.Methods;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundFileUtils {
	private static final String TAG = "SoundFileUtils";
	/**
	 * Category names are appended to this directly, with no separator added.
	 */
	private static final String SOUND_CACHE_PATH = Methods.getCacheDirs("audio_record");

	/**
	 * True only for MEDIA_MOUNTED; a read-only mount yields false.
	 */
	public static boolean isExternalStorageAvailable() {
		boolean storageAvailable = false;
		boolean storageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {// 可读写
			storageAvailable = storageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {// 只读
			storageAvailable = true;
			storageWriteable = false;
		} else {// 不可读 不可写
			storageAvailable = storageWriteable = false;
		}
		return (storageAvailable && storageWriteable);
	}

	/**
	 * Milliseconds of raw PCM at 32000 bytes per second (16 kHz mono 16-bit), truncated, so 64000
	 * bytes gives 2000 and 31999 gives 999; an empty path or missing file gives 0.
	 */
	public static int getPcmDuration(String sound_filePath){
		int duration = 0;
		if(!TextUtils.isEmpty(sound_filePath)){
			File file = new File(sound_filePath);
			if(file.exists()){
				duration = (int) (file.length() * 1000 / 32000);
			}
		}
		return duration;
	}

	/**
	 * Free bytes on external storage as block size times available blocks, or 0 when there is no
	 * directory.
	 */
	public static long getSdcardSpaceSize() {
		File sdcard_path = Environment.getExternalStorageDirectory();
		long sdcard_size = 0;
		if (sdcard_path != null) {
			StatFs stat = new StatFs(sdcard_path.getPath());
			long blocksize = stat.getBlockSize();
			long availableblocks = stat.getAvailableBlocks();
			sdcard_size = blocksize * availableblocks;
		}
		return sdcard_size;
	}

	public static String getAbsolutePath(String category, String name) {
		return getAndCreateAbsolutePath(category, name, false);
	}

	public static String getAndCreateAbsolutePath(String category, String name) {
		return getAndCreateAbsolutePath(category, name, true);
	}

	/**
	 * Null when the category directory is missing or the file cannot be opened.
	 */
	public static FileInputStream openFileForInput(String category, String name) {
		FileInputStream inputStream = null;
		String path = getAbsolutePath(category, name);
		if (null != path) {
			try {
				inputStream = new FileInputStream(path);
			} catch (FileNotFoundException ex) {
			}
		}
		return inputStream;
	}

	/**
	 * Creates the category directory if needed; append false truncates an existing file.
	 */
	public static FileOutputStream openFileForOutput(String category,
			String name, boolean append) {
		FileOutputStream outputStream = null;
		String path = getAndCreateAbsolutePath(category, name);
		if (null != path) {
			try {
				outputStream = new FileOutputStream(path, append);
			} catch (FileNotFoundException ex) {
			}
		}
		return outputStream;
	}

	private static String getAndCreateAbsolutePath(String category,
			String name, boolean create) {
		String ret = null;
		if (TextUtils.isEmpty(category) || TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException(
					"Category and name should not be null.");
		}
		File path = Environment.getExternalStorageDirectory();
		if (null != path) {
			File cur = new File(SOUND_CACHE_PATH + category);
			// mkdirs runs only when create is true and the directory is missing; if it fails, ret
			// stays null.
			if (cur.exists() || (create && cur.mkdirs())) {
				ret = cur.getAbsolutePath() + "/" + name;
			}
		}
		return ret;
	}

	public static boolean deleteFile(String category, String name) {
		String path = getAbsolutePath(category, name);
		if (null != path) {
			File cur = new File(path);
			if (cur.exists()) {
				return cur.delete();
			}
		}
		return false;
	}
	public static boolean deleteFile(String path) {
		if (null != path) {
			File cur = new File(path);
			if (cur.exists()) {
				return cur.delete();
			}
		}
		return false;
	}

	/**
	 * Zero-length reads are skipped rather than taken as end of stream, and the stream is left
	 * open.
	 */
	public static byte[] readStream(InputStream stream) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (true) {
			int read = stream.read(buffer);
			if (read < 0) {
				break;
			} else if (read > 0) {
				bos.write(buffer, 0, read);
			}
		}
		return bos.toByteArray();
	}
	private void LOGD(String msg) {
		if (!TextUtils.isEmpty(msg))
			Log.d(TAG, msg);
	}
	public static class SdcardNotAvailableException extends Exception {
		private static final long serialVersionUID = 1960802910054828694L;
	}
}
