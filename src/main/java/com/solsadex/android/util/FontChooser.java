/*
 * Picks the typeface for game text: the bundled asset font when the device language is English,
 * otherwise the system default.
 */
package com.solsadex.android.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontChooser {

	private static final String CUSTOM_FONT = "fonts/custom.ttf";

	/**
	 * The game's own font covers Latin letters only, so other languages get the system font.
	 */
	public static Typeface getCustomFontOnlyForEnglish(Context context) {
		if ("en".equals(context.getResources().getConfiguration().locale.getLanguage())) {
			// The asset is loaded anew on every call.
			return Typeface.createFromAsset(context.getAssets(), CUSTOM_FONT);
		}
		return Typeface.DEFAULT;
	}
}
