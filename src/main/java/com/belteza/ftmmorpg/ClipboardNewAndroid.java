/*
 * Puts text on the system clipboard through ClipboardManager, passing the same string as both the
 * clip's label and its plain-text content.
 */
package com.belteza.ftmmorpg;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Clipboard of API 11 and newer, kept apart so older devices never load these classes.
 */
public class ClipboardNewAndroid {

	public static void copy(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
	}
}
