/*
 * Base event holding an immutable integer type code. The shared tick and start instances can be
 * reused because they carry no other state.
 */
package com.solsadex.game.event;

/**
 * Something delivered to a playable's onEvent; the type number tells what happened.
 */
public class Event {
	/** Timer tick (13). */
	public static final Event TickEvent = new Event(13);
	/** Game start (16). */
	public static final Event startEvent = new Event(16);

	private final int eventType;

	public Event(int eventType) {
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + eventType + ")";
	}
}
