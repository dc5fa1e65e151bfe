package com.solsadex.game.effects;

/**
 * Localized strings and on-screen notifications.
 */
public interface NotificationsManager {
	/**
	 * The localized string notification_&lt;key&gt;.
	 */
	String getString(String key);

	/**
	 * Shows a text, or the string of a notification key; type 0 or 1.
	 */
	void showNotification(String textOrKey, int type);
}
