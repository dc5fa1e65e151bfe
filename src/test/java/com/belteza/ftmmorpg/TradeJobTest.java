/*
 * Tests trading with another player, driven through the ScreenSteps helpers. Opening the player's
 * context button context_buttons#4 starts a sale, and context_buttons#5 shows the player's worn
 * items. An offer pushed by the server opens a buy window. Item slots are the user-layer ItemView
 * playables with item id above 0, so slots holding id 0 or less are never listed or tapped.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.*;

import com.belteza.mmo.network.MMONetwork.*;
import com.pelnonor.commons.Backpack;
import com.pelnonor.commons.ItemView;
import com.solsadex.game.model.Playable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Trade with another player (selling to Ruby, buying her offer); Ruby's worn items. */
public class TradeJobTest extends ScreenSteps {

	private Stream<ItemView> views() {
		return user().getContainedPlayables().stream().filter(p -> p instanceof ItemView && ((ItemView) p).getItem().getId() > 0).map(p -> (ItemView) p);
	}

	/** The item ids shown in the windows' slots. */
	private List<Integer> items() {
		return views().map(v -> v.getItem().getId()).collect(Collectors.toList());
	}

	private void tapItem(int id) throws InterruptedException {
		// get throws if no shown slot holds the id.
		game.tap(views().filter(v -> v.getItem().getId() == id).findFirst().get());
	}

	private long offers() {
		return game.servers.received.stream().filter(p -> p instanceof PacketPlayerSellItem).count();
	}

	@Test
	public void sellsAnItemToAPlayer() throws Exception {
		start("kate", "pass");
		menu(entity("Ruby"), "context_buttons#4");
		game.received(PacketOpenBackpack.class, 3000);
		assertTrue(game.until(() -> field("tradeWindow") != null, 3000));
		// The title is followed by the gold, 900.
		assertTrue(shown().contains("Sell the item to Ruby | 900 | "));
		assertEquals(8, items().size());
		// a sale leaves the open trade window and its price is added
		game.servers.push(new PacketPlayerSoldItem(100, 25));
		assertTrue(game.until(() -> !items().contains(100), 3000));
		assertTrue(shown().contains("| 925 | "));
		tapItem(28);
		// This popup button leads to price entry; the typed 40 becomes the offer's price.
		tap(popup(), "action_buttons#1");
		game.typeText("40");
		assertTrue(sent(PacketPlayerSellItem.class, p -> p.toHero.equals("Ruby") && p.itemId == 28 && p.price == 40));
		// Sending the offer closes the trade window.
		assertNull(field("tradeWindow"));
		// the stand-in's PacketPlayerSoldItem frees a slot of the closed backpack (one more than the pushed sale)
		Backpack backpack = field("backpack");
		assertTrue(game.until(() -> backpack.getFreeSpace() == 10, 3000));
	}

	@Test
	public void buysOrDeclinesAnOffer() throws Exception {
		start("kate", "pass");
		PacketPlayerSellItem offer = new PacketPlayerSellItem("Ruby", 22, 80);
		game.servers.push(offer);
		assertTrue(game.until(() -> items().equals(List.of(22)), 3000));
		assertTrue(shown().contains("Ruby sells for | 80 | "));
		// Declining closes the offer window; the single offer counted at the end shows it sent
		// nothing.
		tap(user(), "ui_controlls#11");
		assertTrue(items().isEmpty());
		game.servers.push(offer);
		assertTrue(game.until(() -> items().equals(List.of(22)), 3000));
		tapItem(22);
		tap(popup(), "action_buttons#0");
		// Buying answers with the same packet type, naming seller, item and price.
		assertTrue(sent(PacketPlayerSellItem.class, p -> p.toHero.equals("Ruby") && p.itemId == 22 && p.price == 80));
		assertTrue(items().isEmpty());
		// with a full backpack the offer cannot be bought
		game.servers.push(new PacketBackpackSize(0));
		game.servers.push(offer);
		assertTrue(game.until(() -> items().equals(List.of(22)), 3000));
		tapItem(22);
		tap(popup(), "action_buttons#0");
		assertTrue(game.until(() -> ShadowToast.showedToast("Backpack is full"), 3000));
		// Only the earlier purchase went out; the full backpack stopped the second one.
		assertEquals(1, offers());
	}

	@Test
	public void showsAnotherPlayersWornItems() throws Exception {
		start("kate", "pass");
		menu(entity("Ruby"), "context_buttons#5");
		assertEquals("Ruby", game.received(PacketGetPlayerItems.class, 3000).playerUid);
		assertTrue(game.until(() -> field("characterItems") != null, 3000));
		Playable figure = field("characterItems");
		assertEquals("man_character_items#0", texture(figure));
		// The worn items are ItemView children of the figure, listed in child order.
		assertEquals(List.of(2, 13, 17), figure.getContainedPlayables().stream().map(p -> ((ItemView) p).getItem().getId()).collect(Collectors.toList()));
		game.back();
		assertNull(find(user().getContainedPlayables(), "man_character_items#0"));
	}
}
