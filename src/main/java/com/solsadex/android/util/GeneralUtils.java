/*
 * Android helpers that apply the user's chosen language from the settings store, check whether the
 * Google Play store app is present, and check whether this app was installed through it.
 */
package com.solsadex.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.solsadex.android.engine.io.FilesManagerImpl;

import java.util.Locale;

public class GeneralUtils {

	private static final String GOOGLE_PLAY = "com.android.vending";

	/**
	 * Applies the stored "language" setting ("de", "zh_CN", ...) to the context's resources; call it
	 * before the activity inflates its layout. An empty setting keeps the device language.
	 */
	@SuppressWarnings("deprecation")
	public static void loadLanguage(Context context) {
		FilesManagerImpl fm = new FilesManagerImpl(context);
		String language = fm.readSetting("language", "");
		fm.release();
		if (language.length() == 0) {
			return;
		}
		String[] parts = language.split("_");
		// For example, "zh_CN" gives language "zh" and country "CN", while "de" gives language
		// "de" and an empty country.
		Locale locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		// Works on a copy of the current configuration, then hands it to updateConfiguration.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	public static boolean isGooglePlayInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	public static boolean isInstalledFromGooglePlay(Context context) {
		// Putting the constant first makes equals return false when no installer is recorded and
		// the name is null.
		return GOOGLE_PLAY.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
	}
}
