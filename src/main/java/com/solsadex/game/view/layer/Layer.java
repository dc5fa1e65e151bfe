/*
 * Adds no behaviour of its own to Playable: addPlayable and clear only forward to its add and
 * removeAllPlayables.
 */
package com.solsadex.game.view.layer;

import com.solsadex.game.GameContext;
import com.solsadex.game.model.Playable;

/**
 * One plane of the scene; its playables are drawn in list order, the last one on top.
 */
public class Layer extends Playable {

	public Layer(GameContext ctx) {
		super(ctx);
	}

	public void addPlayable(Playable playable) {
		add(playable);
	}

	public void clear() {
		removeAllPlayables();
	}
}
