package com.solsadex.game.view.model.impl;

import com.solsadex.game.GameContext;
import com.solsadex.game.event.Event;
import com.solsadex.game.model.Playable;
import com.solsadex.game.util.V2d;

/**
 * Moves a sprite like {@link PositionModifier3} and, when the move ends, sends event 11 to the listener
 * through the task executor (delivered on the next game loop turn).
 */
public class PositionModifier extends PositionModifier3 {
	private final GameContext ctx;
	private final Playable listener;

	public PositionModifier(GameContext ctx, V2d destination, int speed, Playable listener) {
		super(destination, speed);
		this.ctx = ctx;
		this.listener = listener;
	}

	@Override
	protected void arrived() {
		if (listener != null) {
			ctx.getTaskExecutor().addTask(listener, new Event(11), 0);
		}
	}
}
