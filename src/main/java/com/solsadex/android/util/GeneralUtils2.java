package com.solsadex.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class GeneralUtils2 {

	private static final String GOOGLE_PLAY = "com.android.vending";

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
		return GOOGLE_PLAY.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
	}
}
