/*
 * Uses the enum order for both the file-name part and the frame id, and picks the direction
 * between two cells by rounding their angle to the nearest eighth of a turn.
 */
package com.solsadex.game.view.texture;

import com.solsadex.game.util.V2d;

/**
 * The eight compass directions, clockwise from north (map y grows up). The name is the part of
 * texture file names (walk_ne...); the id is the frame of the direction in one-image textures.
 */
public enum Direction {
	N, NE, E, SE, S, SW, W, NW;

	private final String directionName = name().toLowerCase();

	public String getDirectionName() {
		return directionName;
	}

	public int getDirectionId() {
		return ordinal();
	}

	/**
	 * Direction nearest to the line from one map cell to another; S when they are equal.
	 */
	public static Direction getDirection(V2d from, V2d to) {
		int dx = to.getX() - from.getX();
		int dy = to.getY() - from.getY();
		if (dx == 0 && dy == 0) {
			return S;
		}
		// angle clockwise from north, in eighths of a turn
		int sector = (int) Math.round(Math.atan2(dx, dy) / (Math.PI / 4));
		return values()[(sector + 8) % 8];
	}
}
