/*
 * Runs a queue of one-time tips: tips adds names not seen before, and showNext shows the head as a
 * long notification. While more tips wait, showNext schedules a NEXT_TIP event to this object
 * after the delay, and onEvent shows the next one, so one chain of scheduled events runs at a
 * time.
 */
package com.pelnonor.commons;

import com.pelnonor.logic.LogicGS;
import com.solsadex.game.GameContext;
import com.solsadex.game.effects.NotificationsManager;
import com.solsadex.game.event.Event;
import com.solsadex.game.model.Playable;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Tips for a new hero (strings notification_TUTORIAL_*). Each tip is shown once; queued tips
 * follow each other LogicGS.TUTORIAL_DELAY apart.
 */
public class Tutorial extends Playable {
	private static final int NEXT_TIP = 118;
	/**
	 * Names ever queued; add returns false for a repeat, which keeps each tip to one showing for
	 * this object's life.
	 */
	private final HashSet<String> used = new HashSet<String>();
	private final LinkedList<String> pending = new LinkedList<String>();

	public Tutorial(GameContext ctx) {
		super(ctx);
	}

	public void start() {
		tips("TIP1", "TIP2");
	}

	/**
	 * The forester (entity 200) came into view.
	 */
	public void npcShow() {
		tips("FORESTER_SHOW");
	}

	public void droppedItem() {
		tips("DROPPED_ITEM");
	}

	/**
	 * Called each time the backpack opens; the mana tip only for a hero with mana.
	 */
	public void isBackpackFirstShown(boolean hasMana) {
		if (hasMana)
			tips("FACTORS", "MANA", "DAMAGE", "ARMOR", "DEXTERITY");
		else
			tips("FACTORS", "DAMAGE", "ARMOR", "DEXTERITY");
	}

	private void tips(String... names) {
		// Checked before adding: if tips are already waiting, the scheduled event will show the
		// new ones, and starting now would run a second chain.
		boolean idle = pending.isEmpty();
		for (String name : names) {
			if (used.add(name))
				pending.add(name);
		}
		if (idle && !pending.isEmpty())
			showNext();
	}

	private void showNext() {
		NotificationsManager nm = ctx.getNotificationsManager();
		String name = pending.removeFirst();
		if (nm != null)
			nm.showNotification(nm.getString("TUTORIAL_" + name), 1);
		// After the last tip nothing is scheduled, so the chain ends and the next tips call starts
		// a new one.
		if (!pending.isEmpty() && ctx.getTaskExecutor() != null)
			ctx.getTaskExecutor().addTask(this, new Event(NEXT_TIP), LogicGS.TUTORIAL_DELAY);
	}

	@Override
	public boolean onEvent(Event event) {
		if (event.getEventType() == NEXT_TIP && !pending.isEmpty()) {
			showNext();
			return true;
		}
		return super.onEvent(event);
	}
}
