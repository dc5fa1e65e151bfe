/*
 * Classifies a map by the ground type of the big tile at its centre; unlisted ground types give
 * FOREST.
 */
package com.pelnonor.logic;

import com.solsadex.game.model.TiledBackground;

public enum MapType {
	FOREST, SNOWLAND, DUNGEON, LAVA;
	
	public static MapType getMapType (final TiledBackground tiledBackground) {
		// Integer halves, so a 64 by 48 map samples tile (32, 24).
		int groundType = tiledBackground.getBigTile(tiledBackground.getMapTilesSize().getX()/2, tiledBackground.getMapTilesSize().getY()/2).getGroundType();
		final MapType type;
		switch (groundType) {
			case 4:
			case 7:
				type = LAVA;
				break;
			case 6:
				type = SNOWLAND;
				break;
			case 10:
				type = DUNGEON;
				break;
			default:
				type = FOREST;
				break;
		}
		return type;
	}
}
