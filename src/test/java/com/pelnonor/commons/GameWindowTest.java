/*
 * Checks GameWindow's paging of storage items. A window filled with ids shows 20 per page under a
 * page button labelled current/total; the button steps through the pages and wraps back to the
 * first, and a short last page is padded with empty slots. The second test shrinks the list while
 * the last page is shown and expects the new last page. shown must run before label or click,
 * since it finds pageButton.
 */
package com.pelnonor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnonor.logic.ItemManager;
import com.pelnonor.logic.ItemType;
import com.solsadex.game.TestContext;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.ui.TextButton;
import com.solsadex.game.model.ui.TextLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameWindowTest {
	private final TestContext t = new TestContext();
	/**
	 * Set only by shown.
	 */
	private TextButton pageButton;

	/** Ids of the item views shown, in order; finds the page button on the way. */
	private List<Integer> shown() {
		List<Integer> ids = new ArrayList<Integer>();
		for (Playable p : t.layers.getUserLayer().getContainedPlayables()) {
			if (p instanceof TextButton) pageButton = (TextButton) p;
			// Empty padding slots are left out, so the ids line up with the stored list.
			if (p instanceof ItemView && ((ItemView) p).getItem().getType() != ItemType.EMPTY)
				ids.add(((ItemView) p).getItem().getId());
		}
		return ids;
	}

	private String label() {
		return ((TextLabel) pageButton.getContainedPlayables().get(0)).getText();
	}

	/** A window storing count items (ids 1 to 29 over and over), added to all. */
	private GameWindow open(ArrayList<Integer> all, int count) {
		// i % 29 + 1 cycles ids 1 to 29; for 45 items, index 29 gives id 1 again.
		for (int i = 0; i < count; i++) all.add(i % 29 + 1);
		GameWindow w = new GameWindow(t.ctx, t, new ItemManager(t.ctx.getFilesManager()), null);
		w.setStorageItems(all, 0f, 0, -1, true);
		return w;
	}

	@Test
	public void pageButtonStepsThroughPagesAndWrapsAround() {
		ArrayList<Integer> all = new ArrayList<Integer>();
		GameWindow w = open(all, 45);
		assertEquals(all.subList(0, 20), shown());
		assertEquals("1/3", label());
		assertTrue(t.tap(pageButton.getSpriteModel().getPosition()));
		assertEquals(all.subList(20, 40), shown());
		assertEquals("2/3", label());
		pageButton.click();
		assertEquals(all.subList(40, 45), shown());
		// The last page holds 5 items plus 15 empty slots; the -1 leaves out the page button.
		assertEquals(20, t.layers.getUserLayer().getContainedPlayables().size() - 1); // padded with empty slots
		pageButton.click();
		assertEquals(all.subList(0, 20), shown());
		assertEquals("1/3", label());
		w.close();
		// Closing tells the context the window is gone, so its count of open windows is back to 0.
		assertEquals(0, t.windowsOpen);
		assertTrue(t.layers.getUserLayer().getContainedPlayables().isEmpty());
	}

	@Test
	public void aListThatShrinksOnItsLastPageShowsItsNewLastPage() {
		ArrayList<Integer> all = new ArrayList<Integer>();
		GameWindow w = open(all, 41);
		shown();
		pageButton.click();
		pageButton.click();
		assertEquals(all.subList(40, 41), shown());
		all.remove(40); // the only item of page 3 is sold
		// 41 items made 3 pages; 40 make 2, so page 3 is gone and page 2 is shown with label 2/2.
		w.setStorageItems(all, 0f, 0, -1, true);
		assertEquals(all.subList(20, 40), shown());
		assertEquals("2/2", label());
	}
}
