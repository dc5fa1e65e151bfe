/*
 * Counts frames between wall-clock readings. Once at least 1000 ms have passed since the window
 * started, it shows the count and opens a new window at that moment.
 */
package com.solsadex.game.model.ui;

import com.solsadex.game.GameContext;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextInfo;

/**
 * Frames per second as a screen text; {@link #countFPS} is called once a frame.
 */
public class FPS extends TextLabel {
	private long second = -1;
	private int frames;

	public FPS(GameContext ctx, V2d position) {
		super(ctx, new TextInfo("", 20, -1), position);
	}

	/** Counts a frame; once a second has passed, shows the count of that second. */
	public void countFPS() {
		long now = System.currentTimeMillis();
		// -1 means no window yet, so the first call opens one.
		if (second < 0) {
			second = now;
		}
		frames++;
		// The check runs after counting, so the frame that closes a window is included in the
		// count that gets shown.
		if (now - second >= 1000) {
			setText(frames + " fps");
			frames = 0;
			second = now;
		}
	}
}
