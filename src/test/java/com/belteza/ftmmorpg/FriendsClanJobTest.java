/*
 * Opens the friends and clan window from its button and works through its tabs with the inherited
 * screen helpers. The assertions read shown() as the visible labels separated by " | " and match
 * substrings of that text. Popups hold a selected member's details. Most actions end in a chat
 * command or a packet that the test servers answer, after which the window is checked again.
 * Session kate starts in a clan and tom does not.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.*;

import com.belteza.mmo.network.MMONetwork.*;
import com.solsadex.game.model.Playable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The friends and clan window with its friends, clan and skills tabs. */
public class FriendsClanJobTest extends ScreenSteps {

	private void open() throws InterruptedException {
		// Tests reopen the window this way after actions that close it.
		game.tap(this.<Playable>field("friendsButton"));
	}

	@Test
	public void friendsStatsMessageRemoveAndSkills() throws Exception {
		start("kate", "pass");
		open();
		tap(user(), "friends_clans#0");
		assertTrue(shown().contains("Friends | Ruby | Max | "));
		game.tap(labelled(user(), "Max"));
		assertEquals("Max", game.received(PacketGetPlayerStats.class, 3000).playerName);
		assertTrue(game.until(() -> shown().contains("Max | Level: 3 | "), 3000));
		// The fourth item of the stats popup must show a hero sprite texture.
		assertTrue(texture(popup().getContainedPlayables().get(3)).startsWith("units/hero/stop#"));
		tap(popup(), "context_buttons#10");
		game.typeText("hi there");
		assertTrue(said("/msg Max hi there"));
		// remove: the window closes and asks first
		tap(popup(), "context_buttons#3");
		assertTrue(popup().getContainedPlayables().isEmpty());
		assertFalse(game.scene().getLayerManager().isShowOnlyUserLayer());
		tap(user(), "ui_controlls#0");
		assertTrue(said("/delfriend Max"));
		// Max leaves the friend list only after the server replies, which leaves Ruby alone.
		assertTrue(game.until(() -> game.scene().getFriends().equals(List.of("Ruby")), 3000));
		open();
		tap(user(), "friends_clans#2");
		// Waiting for the skills request first makes sure the text check below sees the server's
		// answer.
		game.received(PacketGetSkills.class, 3000);
		// skill 0: level 2, 30 of 100 xp; skill 1: level 1, 5 of 50
		assertTrue(game.until(() -> shown().contains("Skills | 30/100 | 2 | 5/50 | 1 | "), 3000));
		assertNotNull(find(user().getContainedPlayables(), "skills_icons#1"));
	}

	@Test
	public void clanMessageGoldRanksAndBuildMenu() throws Exception {
		start("kate", "pass");
		open();
		// Kate's clan, its members and its gold of 500 show without a tab tap.
		assertTrue(shown().contains("Clan [ABC] Alphabet Clan | kate | Ruby | Max | 500 | "));
		tap(user(), "context_buttons#10");
		game.typeText("meet at the castle");
		assertTrue(said("/cmsg meet at the castle"));
		tap(user(), "context_buttons#14");
		game.typeText("100");
		assertEquals(100, game.received(PacketClanGoldAdd.class, 3000).gold);
		// Adding 100 to 500 gives 600 once the server confirms.
		assertTrue(game.until(() -> shown().contains("| 600 |"), 3000));
		// Ruby, a marshal, is made a lord: the window is drawn again with her new rank
		game.tap(labelled(user(), "Ruby"));
		assertTrue(game.until(() -> shown().contains("Ruby (Marshal) | Level: 6 Loyalty: 0d"), 3000));
		tap(popup(), "ranks#3");
		assertTrue(sent(PacketClanMemberRankChange.class, p -> p.memberName.equals("Ruby") && p.rank == 3));
		// The new rank shows as the ranks#3 texture on Ruby's row once the window redraws.
		assertTrue(game.until(() -> "ranks#3".equals(texture(labelled(user(), "Ruby"))), 3000));
		game.tap(labelled(user(), "Max"));
		tap(popup(), "context_buttons#3");
		// The removed member's row is gone at once, before the packet is checked.
		assertNull(labelled(user(), "Max"));
		// Removal from the clan is sent as a rank change to 0.
		assertTrue(sent(PacketClanMemberRankChange.class, p -> p.memberName.equals("Max") && p.rank == 0));
		tap(user(), "context_buttons#6");
		assertTrue(ShadowToast.showedToast("Choose a building"));
		for (String building : new String[] {"clan_buildings#0", "clan_buildings#1", "clan_medium_buildings#0"}) {
			assertNotNull(building, find(user().getContainedPlayables(), building));
		}
	}

	@Test
	public void createsAClanFromLevel20() throws Exception {
		start("tom", "secret");
		open();
		tap(user(), "friends_clans#1");
		// At tom's starting level the create button only shows a toast; back closes the window.
		assertTrue(ShadowToast.showedToast("You need a higher level to create a clan"));
		game.back();
		game.servers.push(new PacketHeroNextLevel(20));
		// The level packet raises tom to 20, enough to create a clan.
		assertTrue(game.until(() -> game.scene().getLevel() == 20, 3000));
		open();
		tap(user(), "friends_clans#1");
		// a short name over 4 letters is asked again
		game.typeText("TOMMY");
		game.typeText("TOM");
		// The answer after the accepted short name becomes the full name.
		game.typeText("Tom's Company");
		assertTrue(sent(PacketClanCreate.class, p -> p.shortName.equals("TOM") && p.fullName.equals("Tom's Company")));
		// The new clan starts with tom as its only member and 0 gold.
		assertTrue(game.until(() -> shown().contains("Clan [TOM] Tom's Company | tom | 0 | "), 3000));
	}
}
