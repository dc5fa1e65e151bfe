/*
 * Gates play on a minimum version code read from a stored setting. valid reads "min_version"
 * (default -1) through FilesManagerImpl, releases the manager, then compares it with the installed
 * package's versionCode. When the setting is absent it shows a no-connection toast and constructs
 * a RemoteConfiguration. When the app is too old it shows the dialog built by UpdateAlertDialog.
 * Only a version at or above the minimum returns true.
 */
package com.belteza.ftmmorpg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import com.solsadex.android.engine.RemoteConfiguration;
import com.solsadex.android.engine.io.FilesManagerImpl;
import com.solsadex.android.util.GeneralUtils;

/**
 * Don't allow play old game versions.
 * 
 */
public class CheckRequiredVersion {

	/**
	 * Validate if game is in supported version.
	 */
	public static boolean valid(Activity activity) {
		boolean valid = false;
		try {
			FilesManagerImpl fm = new FilesManagerImpl(activity.getBaseContext());
			String minVersionSetting = fm.readSetting("min_version", "-1");
			int minVersion = Integer.valueOf(minVersionSetting);
			fm.release();
			// -1 is the default passed to readSetting, so it means no minimum has been stored.
			if (minVersion == -1) {
				Toast.makeText(activity.getApplicationContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
				new RemoteConfiguration(activity);
			} else {
				PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				int versionCode = info.versionCode;
				// Equal counts as valid: versionCode 12 with minimum 12 passes, while 11 with
				// minimum 12 shows the update dialog.
				if (versionCode >= minVersion) {
					valid = true;
				} else {
					AlertDialog alertDialog = UpdateAlertDialog.create(activity);
					alertDialog.show();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Stays false on the missing-setting, outdated and package-not-found paths.
		return valid;
	}

	/**
	 * Create message box to notify user about game update.
	 * 
	 */
	public static class UpdateAlertDialog {
		/**
		 * Create alert box.
		 */
		public static AlertDialog create(Context context) {
			TextView textView = new TextView(context);
			String text = context.getText(R.string.update_required).toString();
			String textUrl = "";
			// Installed from Google Play shows only market_link1; Play present but installed
			// elsewhere shows both links, one per line; no Play shows only market_link2.
			if (GeneralUtils.isGooglePlayInstalled(context) && GeneralUtils.isInstalledFromGooglePlay(context)) {
				textUrl = context.getText(R.string.market_link1).toString();
			} else if (GeneralUtils.isGooglePlayInstalled(context)) {
				textUrl = context.getText(R.string.market_link1).toString() + "\n" + context.getText(R.string.market_link2).toString();
			} else {
				textUrl = context.getText(R.string.market_link2).toString();
			}
			text += "\n"+textUrl;
			final SpannableString s = new SpannableString(text);
			Linkify.addLinks(s,Linkify.WEB_URLS);
			textView.setText(s);
			// Linkify only adds URL spans; this movement method is what makes them clickable
			// inside the dialog's TextView.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			// The positive button has a null listener, so pressing it just dismisses the dialog.
			AlertDialog alertDialog = new AlertDialog.Builder(context)
					.setTitle(R.string.update_required_title)
					.setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.update_dismiss,
							null)
					.setView(textView)
					.create();
			return alertDialog;
		}
	}

}
