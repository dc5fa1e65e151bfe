/*
 * Static holder of the UI icon size. init computes it from the screen size and the icon_size
 * setting, and windows and sprites read it; until init runs it reports 64 with an empty screen
 * size.
 */
package com.solsadex.game;

import com.solsadex.game.util.FilesManager;
import com.solsadex.game.util.V2d;

/**
 * Size of the square UI icons, a seventh of the shorter screen side scaled by the setting
 * "icon_size" (percent, default 100). init runs on every full screen resize.
 */
public class UIHelper {
	private static final int ICONS_PER_SIDE = 7;
	private static V2d screenSize = V2d.V0;
	private static int iconSize = 64;

	public static void init(FilesManager filesManager, V2d screen) {
		int percent = 100;
		try {
			percent = Integer.parseInt(filesManager.readSetting("icon_size", "100").trim());
		} catch (NumberFormatException e) {
			// an unreadable setting keeps 100 %
		}
		screenSize = new V2d(screen);
		// For example, a 1080x1920 screen at 100 % gives 1080 / 7 = 154, and max keeps the size at
		// least 1 even for a zero or negative percent.
		iconSize = Math.max(1, Math.min(screen.getX(), screen.getY()) * percent / 100 / ICONS_PER_SIDE);
	}

	/**
	 * A new vector each call, so callers may change it.
	 */
	public static V2d getIconSize() {
		return new V2d(iconSize);
	}

	public static V2d getScaledIconSize(double scale) {
		return new V2d((int) (iconSize * scale));
	}

	/**
	 * Icon size in map pixels, for icons drawn on the map, where visibleMapSize map pixels fill
	 * the screen width. The screen icon size when either size is unknown.
	 */
	public static V2d calculateIconSize(V2d visibleMapSize) {
		if (visibleMapSize.getX() <= 0 || screenSize.getX() <= 0)
			return getIconSize();
		// For example, an icon of 154 on a screen 1080 wide with 540 map pixels visible gives 154
		// * 540 / 1080 = 77.
		return new V2d(iconSize * visibleMapSize.getX() / screenSize.getX());
	}
}
