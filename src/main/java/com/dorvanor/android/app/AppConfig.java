/*
 * Holds process-wide configuration in static fields that init fills once from the Application. The
 * sources are a JSON asset, optional extra data read from the installed APK file, and the package
 * version name. Until init runs, or when a source fails, getters return the defaults: fromId 0,
 * version empty, both configs null.
 */
package com.dorvanor.android.app;

import android.app.Application;
import android.content.pm.PackageManager;

import com.meltavex.android.lib.ext.apkextra.base.ApkExtraUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class AppConfig {
	private static Application appContext;

	public static int getFromId() {
		return fromId;
	}

	private static int fromId;

	private static final String  fromIdKey ="fromId";

	public static Boolean isDebug() {
		return true;
	}

	public static String getBuildInfo() {
		return "";
	}

	public static String getVersion() {
		return version;
	}

	private static String version = "";
	private static JSONObject innerConfig = null;

	public static JSONObject getInnerConfig() {
		return innerConfig;
	}

	public static JSONObject getExtraConfig() {
		return extraConfig;
	}

	private static JSONObject extraConfig = null;
	static void init(Application app) {
		appContext = app;
		initConfigData();
	}

	/**
	 * Each source is read in its own try block, so a failure keeps the values already set and does
	 * not skip the later sources.
	 */
	private static void initConfigData() {
		try {
			innerConfig = new JSONObject(loadAsset("appcfg"));
			fromId = innerConfig.getInt(fromIdKey);
		} catch (Exception e) {
		}
		// This step runs after the asset step, so a fromId in the APK extra data overrides the
		// asset's value. When the extra data is null, the asset's fromId stands.
		try {
			extraConfig = ApkExtraUtils.getApkExtraData(appContext.getPackageResourcePath());
			if (extraConfig != null) {
				fromId = extraConfig.getInt(fromIdKey);
			}
		} catch (Exception e) {
		}
		try {
			version = appContext.getPackageManager().getPackageInfo(
					appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Reads the whole asset in 1024-byte chunks until read returns -1, then decodes the bytes as
	 * UTF-8. open throws IOException when the asset is missing, and initConfigData swallows it.
	 */
	private static String loadAsset(String name) throws IOException {
		byte buf[] = new byte[1024];
		InputStream in = appContext.getAssets().open(name);
		ByteArrayOutputStream bs = new ByteArrayOutputStream(1024);
		int i = 0;
		while ((i = in.read(buf)) >= 0) {
			bs.write(buf, 0, i);
		}
		return new String(bs.toByteArray(), "UTF-8");
	}
}
