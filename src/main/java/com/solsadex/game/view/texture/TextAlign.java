/*
 * Stored in TextInfo; changing it there marks a loaded text for rebuilding.
 */
package com.solsadex.game.view.texture;

/**
 * Horizontal alignment of text lines in a text texture.
 */
public enum TextAlign {
	LEFT, CENTER, RIGHT
}
