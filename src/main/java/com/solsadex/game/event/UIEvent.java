/*
 * Tap event of type 0 that carries the same touch point twice, in screen pixels for fixed UI and
 * in map pixels for map-bound sprites; Button picks one by the sprite's shiftable flag.
 */
package com.solsadex.game.event;

import com.solsadex.game.util.V2d;

/**
 * A tap (type 0).
 */
public class UIEvent extends Event {
	private final V2d position;
	private final V2d shiftedPosition;

	/**
	 * @param position screen pixels
	 * @param shiftedPosition map pixels (screen position plus the map offset)
	 */
	public UIEvent(V2d position, V2d shiftedPosition) {
		super(0);
		this.position = position;
		this.shiftedPosition = shiftedPosition;
	}

	public V2d getPosition() {
		return position;
	}

	public V2d getShiftedPosition() {
		return shiftedPosition;
	}
}
