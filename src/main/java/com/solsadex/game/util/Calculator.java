/*
 * Static geometry on integer vectors: Euclidean distance through Math.hypot, and a hit test for a
 * rectangle centred on a point.
 */
package com.solsadex.game.util;

/**
 * Geometry helpers on {@link V2d}.
 */
public class Calculator {

	/** Straight-line distance between two points. */
	public static double calcDistance(V2d a, V2d b) {
		return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
	}

	/** True if point lies in the rectangle of the given size centred on center (edges included). */
	public static boolean contains(V2d center, V2d size, V2d point) {
		// Doubling the offset instead of halving the size avoids integer division: with size 5,
		// offset 2 is inside and offset 3 is outside.
		return Math.abs(point.getX() - center.getX()) * 2 <= size.getX()
				&& Math.abs(point.getY() - center.getY()) * 2 <= size.getY();
	}
}
