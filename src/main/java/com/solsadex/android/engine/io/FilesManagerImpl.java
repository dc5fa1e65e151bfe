/*
 * Wraps a Context for two stores: APK assets opened as streams, and string settings in a private
 * SharedPreferences file that all instances open by the same name.
 */
package com.solsadex.android.engine.io;

import android.content.Context;
import android.content.SharedPreferences;

import com.solsadex.game.util.FilesManager;
import com.solsadex.game.util.L;

import java.io.IOException;
import java.io.InputStream;

/**
 * Assets from the APK; settings in the application's "settings" SharedPreferences, so every
 * context of the application sees the same values.
 */
public class FilesManagerImpl implements FilesManager {

	private static final String SETTINGS = "settings";

	private Context context;
	private SharedPreferences settings;

	public FilesManagerImpl(Context context) {
		this.context = context;
		settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
	}

	@Override
	public InputStream openAssetsInputStream(String path) {
		try {
			// A missing asset is logged and returns null, so callers must check for null; the
			// caller closes a returned stream.
			return context.getAssets().open(path);
		} catch (IOException e) {
			L.error(this, "missing asset " + path);
			return null;
		}
	}

	@Override
	public String readSetting(String key, String defaultValue) {
		return settings.getString(key, defaultValue);
	}

	@Override
	public void saveSetting(String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// read right after sees the new value.
		settings.edit().putString(key, value).apply();
	}

	/**
	 * Drops the context, so the manager no longer keeps an activity alive; unusable afterwards.
	 */
	public void release() {
		// After this, every method throws NullPointerException.
		context = null;
		settings = null;
	}
}
