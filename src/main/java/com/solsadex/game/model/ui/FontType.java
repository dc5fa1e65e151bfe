/*
 * Each constant carries an ARGB colour int, which Number hands to its text.
 */
package com.solsadex.game.model.ui;

/**
 * Font colours of numbers (ARGB).
 */
public enum FontType {
	BLACK(0xff000000), RED(0xffff0000);

	private final int color;

	private FontType(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
