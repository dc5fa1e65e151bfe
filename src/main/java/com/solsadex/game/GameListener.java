/*
 * Callbacks the game makes into the platform layer. Some answers come back later as events sent to
 * the scene rather than as return values, so callers must not wait on these methods for results.
 */
package com.solsadex.game;

import com.solsadex.game.model.TiledBackground;
import com.solsadex.game.util.V2d;

import java.util.List;

/**
 * Bridge from the game to the platform: text input, adverts, zoom, input settings and the end of
 * the game.
 */
public interface GameListener {
	void openRatingPage();

	/**
	 * The entered text comes back as a TextInputEvent (type 23) carrying the listener.
	 */
	void showTextInput(TextInputType type, TextInputListener listener, String label);

	/**
	 * Counterpart of showTextInput.
	 */
	void hideTextInput();

	boolean isJoystickEnabled();

	void hideFullScreenAdvert();

	/**
	 * When the advert has loaded, the scene gets event type 20.
	 */
	void showFullScreenAdvert();

	/**
	 * An extra key and value for the platform to keep for bug reports.
	 */
	void putCustomDataForBugReport(String key, String value);

	/**
	 * Changes the visible map area; the zoom-in button passes a negative value.
	 */
	void zoom(int delta);

	void onEndGame();

	void registerTiledBackground(TiledBackground tiledBackground);

	V2d getAdvertSize();

	boolean isShowingAds();

	void setAdvertVisible(boolean visible);

	/**
	 * joystickParameters: entry 0 is the joystick size, entries 1-8 the arrow positions; null
	 * while a window is open.
	 */
	void setUserInputParameters(int longClickMs, int movingMinRange, List<V2d> joystickParameters);
}
