/*
 * Forms a tree of drawable nodes that the game loop drives through update and that receive events
 * through onEvent. Events go to the children from last to first and stop at the first child that
 * returns true. An update runs preUpdate, the sprite's modifiers, every child, then postUpdate.
 * Subclasses override onEvent for their own hit tests, the pre and post hooks for per-frame work,
 * and getActivePlayables to narrow which children take part in events and updates.
 */
package com.solsadex.game.model;

import com.solsadex.game.GameContext;
import com.solsadex.game.event.Event;
import com.solsadex.game.view.model.SpriteModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Something drawn and updated by the game loop that may receive events. Children are drawn in list
 * order (the last one on top) and get events topmost first.
 */
public class Playable {
	protected GameContext ctx;
	/** null for a playable that draws only its children */
	protected SpriteModel spriteModel;
	protected ArrayList<Playable> playables = new ArrayList<Playable>();

	public Playable(GameContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Offers the event to the active children, topmost (last added) first, until one consumes it.
	 * @return true when consumed
	 */
	public boolean onEvent(Event event) {
		// The list is copied so that a handler which adds or removes children does not disturb the
		// loop over the current ones.
		List<Playable> children = new ArrayList<Playable>(getActivePlayables());
		for (int i = children.size() - 1; i >= 0; i--) {
			if (children.get(i).onEvent(event)) {
				return true;
			}
		}
		// No child consumed the event; a node without children always ends here with false.
		return false;
	}

	/** True: this sprite is drawn under its children; false: over them. */
	public boolean drawParentFirst() {
		return true;
	}

	/** Hook run at the start of every {@link #update}; does nothing here. */
	public void preUpdate() {
	}

	/** Hook run at the end of every {@link #update}; does nothing here. */
	public void postUpdate() {
	}

	/**
	 * One frame: preUpdate, the sprite's modifiers, the active children (a copy of the list, so a
	 * child may remove itself), postUpdate.
	 */
	public void update(long now) {
		preUpdate();
		if (spriteModel != null) {
			spriteModel.update(now);
		}
		// A leaf node skips allocating the copy.
		List<Playable> children = getActivePlayables();
		if (!children.isEmpty()) {
			// The copy lets a child remove itself or its siblings during its own update without a
			// ConcurrentModificationException.
			for (Playable p : new ArrayList<Playable>(children)) {
				p.update(now);
			}
		}
		postUpdate();
	}

	/** Children that get events and updates; all of them here. */
	protected List<Playable> getActivePlayables() {
		return playables;
	}

	public SpriteModel getSpriteModel() {
		return spriteModel;
	}

	/** The child list itself, in draw order. */
	public ArrayList<Playable> getContainedPlayables() {
		return playables;
	}

	public Playable add(Playable playable) {
		playables.add(playable);
		return playable;
	}

	public void remove(Playable playable) {
		playables.remove(playable);
	}

	public void removeAllPlayables() {
		playables.clear();
	}
}
