/*
 * Runs from SpriteModel.update: the first call records the start point and time, and each later
 * call sets the position to start plus (destination minus start) times the fraction of the path
 * covered by the elapsed time. It remembers what it wrote in last, so it can tell its own moves
 * from others.
 */
package com.solsadex.game.view.model.impl;

import com.solsadex.game.GameContext;
import com.solsadex.game.event.Event;
import com.solsadex.game.model.Playable;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.Modifier;
import com.solsadex.game.view.model.SpriteModel;

/**
 * Moves a sprite in a straight line from where it is to a destination. Speed is in pixels per 100
 * ms (10 = 100 px/s); 0 or less jumps there at once. Moving the sprite by other means ends the move.
 * When the move ends, event 11 goes to the listener, if there is one, through the task executor
 * (delivered on the next game loop turn).
 */
public class PositionModifier implements Modifier {
	private final V2d destination;
	private final int speed;
	private V2d start;
	private long startTime;
	private final V2d last = new V2d();
	private boolean finished;
	private final GameContext ctx;
	private final Playable listener;

	public PositionModifier(V2d destination, int speed) {
		this(null, destination, speed, null);
	}

	public PositionModifier(GameContext ctx, V2d destination, int speed, Playable listener) {
		this.destination = new V2d(destination);
		this.speed = speed;
		this.ctx = ctx;
		this.listener = listener;
	}

	@Override
	public void update(SpriteModel model, long now) {
		if (finished) {
			return;
		}
		V2d p = model.getPosition();
		// The path is fixed from where the sprite stands at the first update, not at construction.
		if (start == null) {
			start = new V2d(p);
			startTime = now;
		} else if (!p.equals(last)) {
			finished = true;
			arrived();
			return;
		}
		double length = Math.hypot(destination.getX() - start.getX(), destination.getY() - start.getY());
		// For example, from (0, 0) to (300, 400), length 500, speed 10: after 2500 ms part is 2500
		// × 10 / 100 / 500 = 0.5, giving (150, 200).
		double part = speed <= 0 || length == 0 ? 1 : (now - startTime) * speed / 100.0 / length;
		if (part >= 1) {
			// A part of 1 or more snaps exactly onto the destination, so the sprite never
			// overshoots.
			p.setXY(destination.getX(), destination.getY());
			finished = true;
			arrived();
		} else {
			p.setXY(start.getX() + (int) Math.round((destination.getX() - start.getX()) * part),
					start.getY() + (int) Math.round((destination.getY() - start.getY()) * part));
			last.setXY(p.getX(), p.getY());
		}
	}

	/** Called once when the move ends: destination reached, or the sprite was moved by other means. */
	private void arrived() {
		if (listener != null) {
			// The constructor without a context also has no listener, so ctx is never used there.
			ctx.getTaskExecutor().addTask(listener, new Event(11), 0);
		}
	}

	@Override
	public boolean isFinished() {
		return finished;
	}
}
