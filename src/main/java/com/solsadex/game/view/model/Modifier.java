/*
 * SpriteModel.update calls update with the current time; a position modifier is dropped once
 * isFinished turns true.
 */
package com.solsadex.game.view.model;

/**
 * Changes a sprite over time (animation frames, movement).
 */
public interface Modifier {
	/** Applies the change due at the time now (ms). */
	void update(SpriteModel model, long now);

	boolean isFinished();
}
