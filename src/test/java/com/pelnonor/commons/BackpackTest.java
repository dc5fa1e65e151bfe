/*
 * Exercises Backpack through its real views on a TestContext. The three server-bound actions are
 * overridden to record strings in sent, and items are tapped on screen to open their description
 * popups. stored is the list the backpack shows and changes, so tests read it directly. open sets
 * capacity 20 and shows the backpack with a weapon class, level and worn items; free space counts
 * stored items only, never worn ones. The Gravepack beside it ignores pickups.
 */
package com.pelnonor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnonor.logic.ItemManager;
import com.pelnonor.logic.WeaponType;
import com.solsadex.game.TestContext;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.util.V2d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackpackTest {
	private final TestContext t = new TestContext();
	private final ItemManager items = new ItemManager(t.ctx.getFilesManager());
	private final List<String> sent = new ArrayList<String>();
	private final ArrayList<Integer> stored = new ArrayList<Integer>();
	/**
	 * Each override records what would be sent, so the order of take-off, put-on and drop calls
	 * can be asserted.
	 */
	private final Backpack backpack = new Backpack(t.ctx, items, t) {
		protected void dropItem(int itemId) { sent.add("drop " + itemId); }
		protected void putOnItem(int itemId) { sent.add("on " + itemId); }
		protected void takeOffItem(int itemId) { sent.add("off " + itemId); }
	};

	private final Gravepack grave = new Gravepack(t.ctx, items, backpack) {
		protected void addItemToBackpack(int itemId) {}
	};

	private void open(WeaponType weapon, int level, Integer... worn) {
		// With capacity 20, three stored items leave 17 free; the worn items are not counted.
		backpack.setCapacity(20);
		backpack.show(t.layers.getScreenSize(), null, grave, stored, new ArrayList<Integer>(Arrays.asList(worn)),
				0, weapon, level, 10, 10, 0, 10, 1, 1, 1, 0, 0, false, "hero");
	}

	private boolean valid(int id) {
		// Builds a new item for the id and asks the shown backpack whether the hero may wear it.
		return backpack.isValidItem(items.createItemById(id));
	}

	private ItemView view(int id) {
		for (Playable p : t.layers.getUserLayer().getContainedPlayables())
			if (p instanceof ItemView && ((ItemView) p).getItem().getId() == id) return (ItemView) p;
		return null;
	}

	/** Taps the item, then the use button of its description. */
	private void use(int id) {
		// Each tap must hit something; the use button is taken to be the last popup child.
		assertTrue(t.tap(view(id).getSpriteModel().getPosition()));
		List<Playable> popup = t.layers.getPopupLayer().getContainedPlayables();
		assertTrue(t.tap(popup.get(popup.size() - 1).getSpriteModel().getPosition()));
	}

	/** Taps the item, then the drop button of its description. */
	private void drop(int id) {
		assertTrue(t.tap(view(id).getSpriteModel().getPosition()));
		for (Playable p : t.layers.getPopupLayer().getContainedPlayables())
			if (p instanceof Button && p.getSpriteModel().getTextureInfo().getPosition() == 3) {
				assertTrue(t.tap(p.getSpriteModel().getPosition()));
				return;
			}
	}

	/**
	 * Counts views of an id, to check that a redraw left no duplicates.
	 */
	private int views(int id) {
		int n = 0;
		for (Playable p : t.layers.getUserLayer().getContainedPlayables())
			if (p instanceof ItemView && ((ItemView) p).getItem().getId() == id) n++;
		return n;
	}

	@Test
	public void droppingFreesOnlyStoredSlotsAndRedrawsThePage() {
		stored.addAll(Arrays.asList(27, 1, 4));
		open(WeaponType.SWORD, 6, 2, 15);
		assertEquals(17, backpack.getFreeSpace());
		drop(15); // worn: no backpack slot is freed
		assertEquals(Arrays.asList("off 15", "drop 15"), sent);
		assertEquals(17, backpack.getFreeSpace());
		assertEquals(Arrays.asList(27, 1, 4), stored);
		drop(27);
		// Dropping a stored item frees its slot: 17 becomes 18 and the id leaves stored.
		assertEquals(18, backpack.getFreeSpace());
		assertEquals(Arrays.asList(1, 4), stored);
		use(1); // swaps with the worn sword, which takes a slot
		// Wearing item 1 moves the old sword 2 to the end of stored, so the count stays 2 and free
		// stays 18.
		assertEquals(Arrays.asList(4, 2), stored);
		// Item 4 is drawn once, so the redraw did not keep an old view.
		assertEquals(1, views(4));
		assertEquals(18, backpack.getFreeSpace());
	}

	@Test
	public void onlyWearablesOfTheClassAndLevelAreValid() {
		open(WeaponType.SWORD, 3);
		assertTrue(valid(1) && valid(2) && valid(15)); // swords up to level 3, shield
		assertFalse(valid(4) || valid(3) || valid(27) || valid(14)); // bow, level 6 sword, potion, mana robe
		// Closes before showing again with another class.
		backpack.close(null);
		open(WeaponType.WAND, 3);
		assertTrue(valid(10) && valid(14) && valid(23)); // wand, robe, ring of mana
		assertFalse(valid(15) || valid(12) || valid(17)); // no shield, armour or cap without mana
	}

	@Test
	public void equippingSwapsBySlotAndTwoHandersExcludeShields() {
		stored.addAll(Arrays.asList(1, 3));
		open(WeaponType.SWORD, 6, 2, 15);
		// Copies the position before the views are rebuilt by the swap.
		V2d weaponPlace = new V2d(view(2).getSpriteModel().getPosition());
		assertFalse(valid(3)); // two-handed while a shield is worn
		use(1);
		// Swap order: the old weapon comes off first, then the new one goes on.
		assertEquals(Arrays.asList("off 2", "on 1"), sent);
		assertEquals(Arrays.asList(3, 2), stored);
		assertEquals(18, backpack.getFreeSpace());
		// The new weapon takes the worn weapon's place on screen.
		assertEquals(weaponPlace, view(1).getSpriteModel().getPosition());
		use(15); // take the shield off
		assertEquals(Arrays.asList(3, 2, 15), stored);
		// Taking the shield off puts it in a slot: 18 becomes 17.
		assertEquals(17, backpack.getFreeSpace());
		use(3);
		// Wearing the two-hander first takes off the one-handed sword worn now.
		assertEquals(Arrays.asList("off 2", "on 1", "off 15", "off 1", "on 3"), sent);
		assertFalse(valid(15)); // shield while a two-hander is worn
	}
}
