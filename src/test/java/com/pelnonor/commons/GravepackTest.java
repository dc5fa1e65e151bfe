/*
 * Checks a Gravepack tied to a ClientBackpack. Items added to it are cleared after one minute
 * through the context's task executor. Tapping an item moves it to the backpack only when there is
 * room, except gold, which is always taken; picked ids are recorded instead of sent.
 */
package com.pelnonor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnonor.logic.ItemManager;
import com.solsadex.game.ClientBackpack;
import com.solsadex.game.TestContext;
import com.solsadex.game.model.Playable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GravepackTest {
	private final TestContext t = new TestContext();
	private final ItemManager items = new ItemManager(t.ctx.getFilesManager());
	private final Backpack backpack = new ClientBackpack(t.ctx, items, t, null); // no free space
	private final List<Integer> picked = new ArrayList<Integer>();
	private final Gravepack grave = new Gravepack(t.ctx, items, backpack) {
		@Override
		protected void addItemToBackpack(int itemId) {
			picked.add(itemId);
		}
	};

	private boolean tapItem(int id) {
		for (Playable p : t.layers.getUserLayer().getContainedPlayables())
			if (p instanceof ItemView && ((ItemView) p).getItem().getId() == id)
				return t.tap(p.getSpriteModel().getPosition());
		return false;
	}

	@Test
	public void droppedItemsClearAfterOneMinute() {
		grave.setScreenSize(t.layers.getScreenSize());
		long t0 = System.currentTimeMillis();
		grave.addItem(1);
		grave.addItem(12);
		// Runs the tasks due by 59.999 s, which is before the clear, so both items remain.
		t.tasks.execute(t0 + 59999);
		assertEquals(Arrays.asList(1, 12), grave.getAllItems());
		// By 65 s the one-minute clear has run.
		t.tasks.execute(t0 + 65000);
		assertTrue(grave.getAllItems().isEmpty());
		assertTrue(t.layers.getUserLayer().getContainedPlayables().isEmpty()); // items and clear button
	}

	@Test
	public void tapPicksUpWhenThereIsRoomAndGoldAlways() {
		grave.setScreenSize(t.layers.getScreenSize());
		grave.addItem(1);
		grave.addItem(26); // gold
		assertTrue(tapItem(1));
		// With no space, tapping item 1 only shows this notification and keeps the item.
		assertEquals(Arrays.asList("BACKPACK_IS_FULL"), t.notifications);
		assertTrue(tapItem(26));
		// One free slot now; taking item 1 uses it and leaves 0.
		backpack.setFreeSpace(1);
		assertTrue(tapItem(1));
		assertEquals(Arrays.asList(26, 1), picked);
		assertEquals(0, backpack.getFreeSpace());
		// Gold needed no room and added no notification.
		assertEquals(1, t.notifications.size());
		assertTrue(grave.getAllItems().isEmpty());
	}
}
