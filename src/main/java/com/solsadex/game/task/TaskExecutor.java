/*
 * Keeps delayed event deliveries in a priority queue ordered by due time, then by a running
 * insertion counter, so tasks due at the same time keep the order they were added in. addTask and
 * the draining part of execute share the queue under the instance lock. The onEvent calls run
 * after that lock is released, so a handler can schedule more tasks without blocking on it.
 */
package com.solsadex.game.task;

import com.solsadex.game.event.Event;
import com.solsadex.game.model.Playable;

import java.util.ArrayList;
import java.util.PriorityQueue;

/**
 * Delivers events to playables after a delay, on the thread that calls {@link #execute} (the game
 * loop). Any thread may add tasks.
 */
public class TaskExecutor {

	private static class Task implements Comparable<Task> {
		final Playable target;
		final Event event;
		final long time;
		/**
		 * Tie-breaker taken from the added counter, because PriorityQueue gives no order among
		 * equal keys.
		 */
		final long order;

		Task(Playable target, Event event, long time, long order) {
			this.target = target;
			this.event = event;
			this.time = time;
			this.order = order;
		}

		@Override
		public int compareTo(Task o) {
			// Compares the fields instead of subtracting them, so large longs cannot overflow into
			// the int result.
			return time != o.time ? (time < o.time ? -1 : 1) : (order < o.order ? -1 : order > o.order ? 1 : 0);
		}
	}

	private final PriorityQueue<Task> tasks = new PriorityQueue<Task>();
	private long added;

	/**
	 * Schedules target.onEvent(event) delayMs after now (System.currentTimeMillis()).
	 */
	public synchronized void addTask(Playable target, Event event, long delayMs) {
		// The due time uses the wall clock, so the now given to execute must come from the same
		// clock.
		tasks.add(new Task(target, event, System.currentTimeMillis() + delayMs, added++));
	}

	/**
	 * Delivers every event due at the time now, earliest first (same time: in the order added).
	 * Tasks added while delivering wait for the next call.
	 */
	public void execute(long now) {
		ArrayList<Task> due = new ArrayList<Task>();
		synchronized (this) {
			// Drains under the lock only; a task scheduled by a handler below is not in this
			// batch, even with a delay of 0.
			while (!tasks.isEmpty() && tasks.peek().time <= now) {
				due.add(tasks.poll());
			}
		}
		for (Task task : due) {
			task.target.onEvent(task.event);
		}
	}
}
