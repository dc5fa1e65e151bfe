/*
 * Gives each crossability class a byte id, which big tiles store as their terrain type.
 */
package com.solsadex.game.map2d.impl;

/** How a big tile can be crossed (obstacle, ground, water). */
public interface TerrainType {

	byte getId();
}
