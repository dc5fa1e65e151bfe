/*
 * Checks the crafting and drop lists the logic reads from the app's assets, for the MMO and the
 * RPG game types. ctx sets the static LogicGS.gameType before it builds a GameContext without a
 * renderer or network, and @After puts the original type back because the field is shared by every
 * test.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnonor.logic.CraftedItem;
import com.pelnonor.logic.Crafting;
import com.pelnonor.logic.DropsManager;
import com.pelnonor.logic.GAME;
import com.pelnonor.logic.LogicGS;
import com.solsadex.android.engine.io.FilesManagerImpl;
import com.solsadex.game.GameContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Crafting (craft.list) and DropsManager (drop.list), read from the application's assets. */
@RunWith(RobolectricTestRunner.class)
public class LogicListsJobTest {
	/**
	 * Captured when each test instance is created, so it holds the type from before the test
	 * changed it.
	 */
	private final GAME gameType = LogicGS.gameType;

	@After
	public void restore() {
		LogicGS.gameType = gameType;
	}

	private static GameContext ctx(GAME game) {
		// Set before the context is built so Crafting and DropsManager, constructed on it, read
		// the lists for that type.
		LogicGS.gameType = game;
		return new GameContext(new FilesManagerImpl(RuntimeEnvironment.getApplication()), null, null, null, null, null, null, null);
	}

	private static List<Integer> ids(Crafting crafting, String... categories) {
		// Categories are read in the given order, so "magic", "normal" gives [10, 11, 2, 13].
		return crafting.getItems(new ArrayList<>(Arrays.asList(categories))).stream().map(c -> c.id).collect(Collectors.toList());
	}

	@Test
	public void recipesByCategory() {
		Crafting crafting = new Crafting(ctx(GAME.MMO));
		assertEquals(Arrays.asList(2, 13), ids(crafting, "normal"));
		assertEquals(Arrays.asList(10, 11, 2, 13), ids(crafting, "magic", "normal"));
		CraftedItem wand = crafting.getItem(11);
		assertEquals(150, wand.chance);
		// Recipe 11 needs one 10 and one 23.
		assertEquals(new HashMap<>(Map.of(10, 1, 23, 1)), wand.elements);
		assertNull(crafting.getItem(1));
	}

	/** RPG: chances of at least 200; magic and normal take in their "_high" recipes, other names none. */
	@Test
	public void rpgRaisesChancesAndWidensCategories() {
		Crafting crafting = new Crafting(ctx(GAME.RPG));
		assertEquals(200, crafting.getItem(11).chance);
		// The RPG type raises chances, so 11's chance of 150 becomes 200.
		assertEquals(1000, crafting.getItem(2).chance);
		assertEquals(Arrays.asList(2, 13, 3), ids(crafting, "normal"));
		assertEquals(Arrays.asList(10, 11, 11), ids(crafting, "magic")); // 11 is in both
		assertTrue(ids(crafting, "normal_high").isEmpty());
	}

	/** The wolf (300): fang always, ore 20% or always once quest 1 is done, the letter while quest 1 is done and 2 not. */
	@Test
	public void dropsFollowChancesAndQuests() {
		DropsManager drops = new DropsManager(ctx(GAME.MMO));
		assertEquals(Map.of(38, 1000, 36, 200, 22, 5, 39, 1000), drops.getDropChancesForEntity(300));
		int ore = 0;
		// 300 rounds make it practically certain that the 20% ore is seen both dropped and not
		// dropped.
		for (int i = 0; i < 300; i++) {
			List<Integer> none = drops.getDropForEntity(300, new ArrayList<>());
			List<Integer> first = drops.getDropForEntity(300, new ArrayList<>(Arrays.asList(1)));
			List<Integer> both = drops.getDropForEntity(300, new ArrayList<>(Arrays.asList(1, 2)));
			assertTrue(none.contains(38) && !none.contains(39));
			// Once quest 1 is done, the ore drops exactly once, not twice.
			assertEquals(1, Collections.frequency(first, 36));
			assertTrue(first.contains(38) && first.contains(39));
			assertTrue(both.contains(36) && !both.contains(39));
			ore += none.contains(36) ? 1 : 0;
		}
		assertTrue(ore > 0 && ore < 300); // without the quest the ore drops some times only
		assertTrue(drops.getDropForEntity(200, new ArrayList<>()).isEmpty());
		// Entity 200 has no drop entries at all.
		assertTrue(drops.getDropChancesForEntity(200).isEmpty());
		assertEquals(10, new DropsManager(ctx(GAME.RPG)).getDropChancesForEntity(300).get(22).intValue()); // RPG: at least 10
	}
}
