/*
 * Event subclass that carries only a type; a single shared gravePackClearEvent instance serves
 * every gravepack clear.
 */
package com.pelnonor.logic;

import com.solsadex.game.event.Event;

/**
 * Events of the RPG logic.
 */
public class RpgEvent extends Event {
	public static final int GRAVEPACK_CLEAR = 116;

	/** Removes the oldest dropped item from the gravepack. */
	public static final Event gravePackClearEvent = new RpgEvent(GRAVEPACK_CLEAR);

	public RpgEvent(int type) {
		super(type);
	}
}
