/*
 * Abstracts platform storage: opening bundled assets as streams, null when missing, and reading or
 * saving string settings by key.
 */
package com.solsadex.game.util;

import java.io.InputStream;

/**
 * Access to the game's asset files and its persistent string settings.
 */
public interface FilesManager {

	/**
	 * Opens an asset of the application package, e.g. "items.list"; null when it does not exist.
	 */
	InputStream openAssetsInputStream(String path);

	String readSetting(String key, String defaultValue);

	void saveSetting(String key, String value);
}
