/*
 * Event tagged with GameEvent.SPELL_END that names the spell animation playable whose timed run
 * has finished.
 */
package com.solsadex.game.event;

import com.solsadex.game.model.Playable;

/**
 * A timed spell animation is over (type 115).
 */
public class SpellEndEvent extends Event {
	private final Playable animation;

	public SpellEndEvent(Playable animation) {
		super(GameEvent.SPELL_END);
		this.animation = animation;
	}

	public Playable getAnimation() {
		return animation;
	}
}
