/*
 * Tests the toolbox, the scene's toolboxButtons map, which keys each slot by item id and each
 * skill by 100000 plus the skill id. start waits until five entries, including 31, are present.
 * The tests then tap slots and wait for the packets sent and the server's answers. They read each
 * slot's count field, its children (a second child is the ready mark), its texture frame, and the
 * width of the hero's mana bar.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belteza.mmo.network.MMONetwork.*;
import com.solsadex.game.model.Playable;
import com.solsadex.game.view.texture.TextureInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/** Skills, toolbox items with counts, spells with their ready mark by mana, the mana bar. */
@RunWith(RobolectricTestRunner.class)
public class ToolboxJobTest {
	private GameHarness game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	/** kate's toolbox: skills 0 and 1, health potions 27 x2, mana potion 28, fireball 31 (mana 10). */
	private Map<Integer, Playable> start() throws Exception {
		game = GameHarness.start("kate", "pass");
		Map<Integer, Playable> box = GameHarness.field(game.scene(), "toolboxButtons");
		// Waiting for the full set avoids reading a toolbox that is still being filled.
		assertTrue(game.until(() -> box.size() == 5 && box.containsKey(31), 5000));
		return box;
	}

	private static String texture(Playable p) {
		TextureInfo t = p.getSpriteModel().getTextureInfo();
		// Unlike ScreenSteps.texture, this throws if the texture info or pack is missing.
		return t.getPack().getName() + "#" + t.getPosition();
	}

	/** Width of the hero's mana bar (full: 32). */
	private int manaBar() {
		Playable bar = GameHarness.field(GameHarness.field(game.scene(), "hero"), "manaBar");
		// Width is 32 * mana / 20 in integer maths; mana 12 gives 19.
		return bar.getSpriteModel().getRequestedSize().getX();
	}

	@Test
	public void skillsItemsAndSpells() throws Exception {
		Map<Integer, Playable> box = start();
		assertEquals(2, GameHarness.<Integer>field(box.get(27), "count").intValue());
		assertEquals(2, box.get(31).getContainedPlayables().size()); // icon + ready mark: mana 12
		assertEquals(32 * 12 / 20, manaBar());

		game.tap(box.get(31));
		assertEquals(31, game.received(PacketCastSpell.class, 3000).itemId);
		// The cast leaves mana 2, so the bar is 32 * 2 / 20 = 3, and with less than 10 mana the
		// ready mark goes, leaving only the icon.
		assertTrue(game.until(() -> manaBar() == 3 && box.get(31).getContainedPlayables().size() == 1, 3000));

		game.tap(box.get(28));
		assertEquals(28, game.received(PacketUseItem.class, 3000).itemId);
		// The mana potion is used up (its slot removed) and mana refills to a full bar of 32.
		assertTrue(game.until(() -> !box.containsKey(28) && manaBar() == 32, 3000));
		assertEquals(2, box.get(31).getContainedPlayables().size());

		game.tap(box.get(27));
		// With full life, the health potion tap ends in this toast.
		assertTrue(game.until(() -> game.activity.getString(R.string.notification_HP_IS_FULL).equals(ShadowToast.getTextOfLatestToast()), 3000));
		game.servers.push(new PacketRemoveToolboxItem(27));
		// A server removal drops the count from 2 to 1 and keeps the slot.
		assertTrue(game.until(() -> GameHarness.<Integer>field(box.get(27), "count") == 1, 3000));

		game.tap(box.get(100000));
		assertEquals("skills#0", texture(box.get(100000))); // active until the server's answer
		assertEquals(0, game.received(PacketUseSkill.class, 3000).skillId);
		assertTrue(game.until(() -> texture(box.get(100000)).equals("skills#1"), 3000));
		game.tap(box.get(100001));
		// Skill 1 is not ready, so the tap only shows the wait toast.
		assertEquals(game.activity.getString(R.string.notification_wait), ShadowToast.getTextOfLatestToast());
		// Its icon changes to context_buttons#0 once it is ready, within 5 s.
		assertTrue(game.until(() -> texture(box.get(100001)).equals("context_buttons#0"), 5000));
		game.tap(box.get(100001));
		game.frames(20);
		// Two PacketUseSkill in all: skill 0 and the second tap on skill 1; the first tap on skill
		// 1, while not ready, sent none.
		assertEquals(2, game.servers.received.stream().filter(PacketUseSkill.class::isInstance).count());
	}

	/**
	 * The toolbox is hidden while a window is open and rebuilt on closing; it has six slots;
	 * a new skill list starts not ready and skills above 13 take their icon from skills2.
	 */
	@Test
	public void slotsWindowsAndSkillIcons() throws Exception {
		Map<Integer, Playable> box = start();
		game.tap(GameHarness.<Playable>field(game.scene(), "friendsButton"));
		// Opening a window empties the map, and items pushed while it is open do not appear.
		assertTrue(box.isEmpty());
		game.servers.push(new PacketAddToolboxItem(29));
		game.servers.push(new PacketAddToolboxItem(22));
		game.frames(20);
		assertTrue(box.isEmpty());
		game.back();
		// Closing rebuilds six slots: two skills and four items, so 22 gets no slot.
		assertEquals(new HashSet<>(Arrays.asList(100000, 100001, 27, 28, 31, 29)), box.keySet());

		game.servers.push(new PacketAvailableSkills(new ArrayList<>(Arrays.asList(15))));
		assertTrue(game.until(() -> box.containsKey(100015), 3000));
		assertEquals("skills#1", texture(box.get(100015)));
		assertEquals("skills2#1", texture(box.get(100015).getContainedPlayables().get(0)));
		// The new list replaces skills 100000 and 100001, which frees room for 22 in the six
		// slots.
		assertEquals(new HashSet<>(Arrays.asList(100015, 27, 28, 31, 29, 22)), box.keySet());
	}
}
