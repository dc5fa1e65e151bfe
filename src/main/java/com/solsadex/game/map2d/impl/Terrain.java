/*
 * Describes a kind of terrain picture: its footprint in 32 px cells and, when hasObstacleMask is
 * true, a per-subtype cell mask of the parts that hide units behind them.
 */
package com.solsadex.game.map2d.impl;

import com.solsadex.game.util.V2d;

/** A kind of map tile from terrain.list: its size and which of its cells hide what walks behind. */
public interface Terrain {

	/** Size in 32 px map cells. */
	V2d getSize();

	boolean hasObstacleMask();

	/** Mask of the sub-image subtype: one digit per cell, from the bottom row, left to right. */
	byte[] getObstacleMask(int subtype);
}
