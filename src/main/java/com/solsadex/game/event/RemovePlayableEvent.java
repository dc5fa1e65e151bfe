/*
 * Carries a playable to be removed under event type 14, which is passed to the Event superclass;
 * the receiver reads it back through getPlayable.
 */
package com.solsadex.game.event;

import com.solsadex.game.model.Playable;

/**
 * Asks the receiver to remove a playable (type 14).
 */
public class RemovePlayableEvent extends Event {
	private final Playable playable;

	public RemovePlayableEvent(Playable playable) {
		super(14);
		this.playable = playable;
	}

	public Playable getPlayable() {
		return playable;
	}
}
