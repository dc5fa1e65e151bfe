/*
 * Checks TaskExecutor with a playable that records each event type and, on event 1, queues event 4
 * with no delay.
 */
package com.solsadex.game.task;

import static org.junit.Assert.assertEquals;

import com.solsadex.game.event.Event;
import com.solsadex.game.model.Playable;

import org.junit.Test;

public class TaskExecutorTest {
	private final TaskExecutor tasks = new TaskExecutor();
	private final StringBuilder got = new StringBuilder();
	private final Playable target = new Playable(null) {
		public boolean onEvent(Event event) {
			got.append(event.getEventType());
			if (event.getEventType() == 1) tasks.addTask(this, new Event(4), 0); // waits for the next turn
			return true;
		}
	};

	@Test
	public void dueEventsComeInTimeOrderAndNeverEarly() {
		long t0 = System.currentTimeMillis();
		tasks.addTask(target, new Event(2), 200);
		tasks.addTask(target, new Event(1), 100);
		tasks.addTask(target, new Event(3), 200);
		long t1 = System.currentTimeMillis();
		// At t0 + 99 neither delay can have passed, so nothing runs.
		tasks.execute(t0 + 99);
		assertEquals("", got.toString());
		tasks.execute(t1 + 100);
		assertEquals("1", got.toString());
		tasks.execute(t1 + 200);
		// Event 4, queued with no delay during the previous run, comes before 2 and 3, which then
		// keep the order they were added in.
		assertEquals("1423", got.toString());
	}
}
