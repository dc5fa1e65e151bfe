/*
 * Texture for an image cut into cells; getSize gives one cell, which SpriteModel uses as the
 * natural draw size.
 */
package com.solsadex.game.view.texture;

import com.solsadex.game.util.V2d;

/**
 * The image textures/&lt;name&gt;.png cut into a grid of equal cells; frame n is the n-th cell,
 * counted left to right, row by row. Names joined by "&amp;" are drawn over each other.
 */
public interface Pack extends Texture {
	String getName();

	/** Cell size in pixels. */
	V2d getSize();

	void setWidth(int width);

	void setHeight(int height);

	/** True for nearest-neighbour magnification instead of filtering. */
	boolean isNearestRendering();
}
