package com.dorvanor.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dorvanor.android.R;
import com.dorvanor.android.img.recycling.LoadOptions;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

/**
 * Small helpers used across the app. The toast and dialog helpers may be called from any thread:
 * off the UI thread they post their work to AppInfo.getUIHandler().
 */
public class Methods {

	private static final String TAG = "Methods";

	/**
	 * Mainland mobile number: 11 digits starting with 13, 15, 17 or 18.
	 */
	private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3578]\\d{9}$");

	public static boolean isUIThread() {
		// A thread with no looper gets null here, so it counts as not the UI thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Runs the task now on the UI thread, or posts it there from any other thread.
	 */
	private static void runOnUIThread(Runnable task) {
		if (isUIThread()) {
			task.run();
		} else {
			// Posted work runs later; the caller does not wait for it.
			AppInfo.getUIHandler().post(task);
		}
	}

	public static void showToast(String text) {
		showToast(text, false, true);
	}

	public static void showToast(int resId) {
		// The string is resolved on the calling thread; only the toast itself moves to the UI
		// thread.
		showToast(AppInfo.getAppContext().getResources().getString(resId), false, true);
	}

	public static void showToast(String text, boolean isLong) {
		showToast(text, isLong, true);
	}

	/**
	 * Shows the text as a toast when showIfTrue is set; an empty text shows nothing.
	 */
	public static void showToast(final String text, final boolean isLong, boolean showIfTrue) {
		// TextUtils.isEmpty also covers null, so a null text shows nothing.
		if (!showIfTrue || TextUtils.isEmpty(text)) {
			return;
		}
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// The application context is used, so no activity needs to be alive.
				Toast.makeText(AppInfo.getAppContext(), text,
						isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showErrorMessage(String text) {
		showToast(text, false, true);
	}

	/**
	 * A cancelable progress dialog with the given text (which may be empty). Built on the UI
	 * thread; a caller on another thread waits for it.
	 */
	public static Dialog createLoadingDialog(final Activity activity, final String text) {
		Callable<Dialog> create = new Callable<Dialog>() {
			@Override
			public Dialog call() {
				ProgressDialog dialog = new ProgressDialog(activity);
				dialog.setIndeterminate(true);
				dialog.setMessage(text);
				dialog.setCancelable(true);
				// Back cancels the dialog; a touch outside it does not.
				dialog.setCanceledOnTouchOutside(false);
				return dialog;
			}
		};
		// On the UI thread the dialog is built directly. Posting and then waiting on task.get()
		// here would block forever, since the posted task could never run.
		if (isUIThread()) {
			try {
				return create.call();
			} catch (Exception e) {
				// call() declares Exception, so any failure is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
		FutureTask<Dialog> task = new FutureTask<Dialog>(create);
		AppInfo.getUIHandler().post(task);
		try {
			// Blocks the calling thread until the UI thread has built the dialog.
			return task.get();
		} catch (InterruptedException e) {
			// The interrupt flag is restored and null is returned, so off-thread callers must
			// handle null.
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {
			// Unwraps the failure so the dialog's own exception is rethrown.
			throw new RuntimeException(e.getCause());
		}
	}

	/**
	 * Shows the dialog unless it is already showing or the activity is gone or finishing.
	 */
	public static void showDialog(final Activity activity, final Dialog dialog) {
		if (dialog == null) {
			return;
		}
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Checked when the task runs, not when posted, because the activity may finish in
				// between.
				if (activity == null || activity.isFinishing() || dialog.isShowing()) {
					return;
				}
				dialog.show();
			}
		});
	}

	/**
	 * Dismisses the dialog if it is showing. The activity may be null, e.g. when a network reply
	 * arrives after the fragment was detached.
	 */
	public static void dismissDialog(Activity activity, final Dialog dialog) {
		if (dialog == null) {
			return;
		}
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing()) {
					try {
						dialog.dismiss();
					} catch (IllegalArgumentException e) {
						// The window was already removed together with its activity.
					}
				}
			}
		});
	}

	public static boolean isFragmentAviable(Fragment fragment) {
		// True only while the fragment is added to an activity that is not finishing.
		return fragment != null && fragment.isAdded() && fragment.getActivity() != null
				&& !fragment.getActivity().isFinishing();
	}

	public static void hideSoftInputMethods(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showSoftInputMethods(View view) {
		if (view == null) {
			return;
		}
		// showSoftInput only opens the keyboard for a focused view, so focus is requested first.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static boolean fitApiLevel(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	public static int dip2px(Context context, float dip) {
		// Adding 0.5 rounds to the nearest pixel: 3 dip at density 1.5 is 4.5, which becomes 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * dip to pixels with the application's display density.
	 */
	public static int computePixelsWithDensity(int dip) {
		return dip2px(AppInfo.getAppContext(), dip);
	}

	public static int getStatusBarHeight(Activity activity) {
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// The platform dimen is looked up by name; 0 when it is not found.
		return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
	}

	/**
	 * Options for round head pictures: the default head while loading and on failure.
	 */
	public static LoadOptions getHeadOptions() {
		LoadOptions options = new LoadOptions();
		options.stubImage = R.drawable.default_head_img;
		options.imageOnFail = R.drawable.default_head_img;
		return options;
	}

	/**
	 * Text with its web links made clickable (the TextView needs LinkMovementMethod).
	 */
	public static CharSequence parseLink(Context context, String text) {
		if (TextUtils.isEmpty(text)) {
			// A null text also yields an empty string, never null.
			return "";
		}
		SpannableString spannable = new SpannableString(text);
		Linkify.addLinks(spannable, Linkify.WEB_URLS);
		return spannable;
	}

	public static boolean validatePhone(String phone) {
		// matches() needs the whole string to fit, so spaces or a "+86" prefix fail.
		return phone != null && PHONE_PATTERN.matcher(phone).matches();
	}

	/**
	 * True for http:// and https:// addresses, false for local paths.
	 */
	public static boolean isNetPicture(String path) {
		if (path == null) {
			return false;
		}
		// Locale.US keeps case folding independent of the device language.
		String lower = path.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * The file's bytes as Base64 text without line breaks, as put in request bodies; empty when
	 * the file cannot be read.
	 */
	public static String getImgDataStr(String localPath) {
		InputStream in = null;
		try {
			in = new FileInputStream(localPath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end; a zero-length read just loops again.
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			// The whole file is held in memory, and Base64 adds a third: a 3 MB file becomes 4 MB
			// of text.
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable file and an empty file both give an empty string.
			return "";
		} finally {
			closeQuietly(in);
		}
	}

	public static boolean isNetworkAvaiable() {
		NetworkInfo info = getActiveNetworkInfo(AppInfo.getAppContext());
		// A network that is still connecting counts as unavailable.
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service is treated like no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean checkIsWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean checkIs2G(Context context) {
		switch (getMobileSubtype(context)) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return true;
		default:
			return false;
		}
	}

	public static boolean checkIs3G(Context context) {
		switch (getMobileSubtype(context)) {
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return true;
		default:
			return false;
		}
	}

	/**
	 * LTE, or anything faster (5G NR).
	 */
	public static boolean checkIs4G(Context context) {
		int subtype = getMobileSubtype(context);
		return subtype == TelephonyManager.NETWORK_TYPE_LTE
				|| subtype == TelephonyManager.NETWORK_TYPE_NR;
	}

	/**
	 * The subtype of a connected mobile network, or NETWORK_TYPE_UNKNOWN.
	 */
	private static int getMobileSubtype(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			// NETWORK_TYPE_UNKNOWN is in none of the 2G, 3G or 4G sets, so on Wi-Fi or offline all
			// three checks return false.
			return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		}
		return info.getSubtype();
	}

	public static boolean checkApkExist(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			// Only presence is tested. An absent package throws NameNotFoundException.
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * A folder of that name in the app's cache dir, created if needed; no trailing slash.
	 */
	public static String getCacheDirs(String name) {
		return makeDir(new File(AppInfo.getAppContext().getCacheDir(), name));
	}

	/**
	 * A folder of that name in the app's files dir, created if needed; no trailing slash.
	 */
	public static String getFileDirs(String name) {
		return makeDir(new File(AppInfo.getAppContext().getFilesDir(), name));
	}

	private static String makeDir(File dir) {
		if (!dir.exists()) {
			// The mkdirs result is not checked; the path is returned even if the folder could not
			// be made.
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Copies src to dst; an existing dst is replaced only when overwrite is set. True on success.
	 */
	public static boolean copyFile(String src, String dst, boolean overwrite) {
		File srcFile = new File(src);
		File dstFile = new File(dst);
		// The source must be a regular file, so a directory is rejected.
		if (!srcFile.isFile() || (dstFile.exists() && !overwrite)) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			// FileOutputStream truncates an existing dst. Its folder is not created, so a missing
			// folder ends in an IOException and false.
			out = new FileOutputStream(dstFile);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			out.flush();
			// A failure part way leaves what was already written in dst.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	public static boolean deleteFile(String path) {
		return deleteFile(new File(path));
	}

	public static boolean deleteFile(File file) {
		// False both when the file does not exist and when the delete fails.
		return file.exists() && file.delete();
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// Nothing to do: the stream is no longer used.
			}
		}
	}

	/**
	 * Logs the message and, while debugging, appends it with a timestamp to log/log.txt in the
	 * cache dir.
	 */
	public static void logOnFile(String msg) {
		// Always goes to logcat; the file is written only while debugging.
		Log.i(TAG, msg);
		if (!AppInfo.isDebuging()) {
			return;
		}
		FileWriter writer = null;
		try {
			// true opens in append mode, so lines from earlier runs are kept.
			writer = new FileWriter(new File(getCacheDirs("log"), "log.txt"), true);
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
					+ " " + msg + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(writer);
		}
	}
}
