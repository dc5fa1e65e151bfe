/*
 * The constructor reads the URL and starts a thread running run, which downloads, parses and
 * stores in one go. Every line is parsed into a map before anything is written, so a parse failure
 * anywhere leaves all stored settings unchanged. Lookup order for the URL is the stored setting
 * first, then the resource.
 */
package com.solsadex.android.engine;

import android.app.Activity;

import com.belteza.ftmmorpg.R;
import com.solsadex.android.engine.io.FilesManagerImpl;
import com.solsadex.game.util.IOUtil;
import com.solsadex.game.util.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fetches the game configuration in the background and stores each value as a setting
 * (min_version, purchasable_items, game_type, login_host, login_port, ...). The configuration is
 * "key=value" lines; "#" lines are comments. It comes from the setting "config_url" when set (see
 * CommandTool), else from R.string.config_url. A failed fetch or a bad line stores nothing.
 */
public class RemoteConfiguration implements Runnable {

	private static final int TIMEOUT_MS = 10000;

	private final FilesManagerImpl filesManager;
	private final String url;

	public RemoteConfiguration(Activity activity) {
		// The application context, so the thread holds no reference to the activity.
		filesManager = new FilesManagerImpl(activity.getApplicationContext());
		url = filesManager.readSetting("config_url", activity.getString(R.string.config_url));
		new Thread(this, "RemoteConfiguration").start();
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and each read give up after 10 s.
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			Map<String, String> values = new LinkedHashMap<String, String>();
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				int eq = line.indexOf('=');
				// eq < 1 rejects a line without '=' (-1) and one with an empty key (0).
				if (eq < 1) {
					throw new IOException("bad line: " + line);
				}
				// e.g. "login_port = 7000" stores login_port as "7000"; an empty value is allowed,
				// a repeated key keeps its last value, and LinkedHashMap keeps the file's order
				// for saving.
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			// the version check parses it, so a bad value must not get stored
			if (values.containsKey("min_version")) {
				Integer.parseInt(values.get("min_version"));
			}
			for (Map.Entry<String, String> value : values.entrySet()) {
				filesManager.saveSetting(value.getKey(), value.getValue());
			}
			L.d(this, "configuration stored from " + url);
		} catch (Exception e) {
			// A bad URL, a non-200 response, a bad line or a bad min_version all end here before
			// any setting is saved.
			L.error(this, "configuration not fetched from " + url, e);
		} finally {
			IOUtil.closeQuietly(reader);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
