package com.dorvanor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvanor.android.img.ImageController;

/**
 * App settings kept in the SharedPreferences file "setting".
 */
public class SettingManager {

	private static final String PREFS_NAME = "setting";

	private static final String KEY_FIRST_ACTIVATION = "first_activation";

	private static final String KEY_LOGIN_STATE = "login_state";

	private static final String KEY_FEED_IMAGE_MODE = "feed_image_mode";

	private static final String KEY_LAST_IMAGE_MODE = "last_image_mode";

	private static final String KEY_LATEST_OFFICE_ID = "latest_office_id";

	private static final String KEY_LATEST_OFFICE_NAME = "latest_office_name";

	private static final String KEY_NEWFEATURE_GUIDE_VERSION = "string_show_newfeature_guide_version";

	/**
	 * Prefix of the per-type data version keys, e.g. "data_type_share".
	 */
	private static final String KEY_DATA_TYPE = "data_type";

	/**
	 * Version of the new-feature guide pages; raising it shows the guide once more.
	 */
	private static final String NEWFEATURE_GUIDE_VERSION = "1";

	private final SharedPreferences mSharedPreferences;

	private static class SettingManagerHolder {
		/**
		 * Holder class: the instance is built on the first getInstance, and class initialization
		 * runs it once across threads.
		 */
		private static final SettingManager INSTANCE = new SettingManager();
	}

	private SettingManager() {
		// AppInfo's context must be set before the first getInstance.
		mSharedPreferences = AppInfo.getAppContext().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
	}

	public static SettingManager getInstance() {
		return SettingManagerHolder.INSTANCE;
	}

	/**
	 * True only on the first call after installation; that call records the activation, so every
	 * later call gives false.
	 */
	public boolean isFirstActivation() {
		// A missing key reads as true. commit writes before returning, so the flag is on disk even
		// if the app dies right after.
		if (mSharedPreferences.getBoolean(KEY_FIRST_ACTIVATION, true)) {
			mSharedPreferences.edit().putBoolean(KEY_FIRST_ACTIVATION, false).commit();
			return true;
		}
		return false;
	}

	/**
	 * True until setShowNewfeatureGuide records that the current guide has been shown.
	 */
	public boolean needShowNewfeatureGuide() {
		// A never-stored key gives the default, which differs from NEWFEATURE_GUIDE_VERSION, so a
		// fresh install shows the guide.
		return !NEWFEATURE_GUIDE_VERSION.equals(
				mSharedPreferences.getString(KEY_NEWFEATURE_GUIDE_VERSION, ""));
	}

	public void setShowNewfeatureGuide() {
		mSharedPreferences.edit()
				.putString(KEY_NEWFEATURE_GUIDE_VERSION, NEWFEATURE_GUIDE_VERSION).commit();
	}

	public void setLoginState(boolean isLogin) {
		mSharedPreferences.edit().putBoolean(KEY_LOGIN_STATE, isLogin).commit();
	}

	/**
	 * The image mode chosen for feeds; automatic unless set.
	 */
	public int getFeedImageMode() {
		// IMAGE_MODE_AUTO until the user picks a mode.
		return mSharedPreferences.getInt(KEY_FEED_IMAGE_MODE, ImageController.IMAGE_MODE_AUTO);
	}

	/**
	 * The image mode last used in automatic mode; -1 when none was recorded.
	 */
	public int getLastImageMode() {
		// -1 marks that nothing was stored.
		return mSharedPreferences.getInt(KEY_LAST_IMAGE_MODE, -1);
	}

	/**
	 * The building last chosen for publishing; 0 when none.
	 */
	public int getLatestOfficeId() {
		return mSharedPreferences.getInt(KEY_LATEST_OFFICE_ID, 0);
	}

	public void setLatestOfficeId(int id) {
		mSharedPreferences.edit().putInt(KEY_LATEST_OFFICE_ID, id).commit();
	}

	public String getLatestOfficeName() {
		return mSharedPreferences.getString(KEY_LATEST_OFFICE_NAME, "");
	}

	public void setLatestOfficeName(String name) {
		mSharedPreferences.edit().putString(KEY_LATEST_OFFICE_NAME, name).commit();
	}

	/**
	 * Records the version of a downloaded data set, e.g. the share texts.
	 */
	public void setDataVersion(String type, int version) {
		// Key is prefix, underscore, type: type "share" gives "data_type_share".
		mSharedPreferences.edit().putInt(KEY_DATA_TYPE + "_" + type, version).commit();
	}
}
