/*
 * Plays clan building flows end to end through GameHarness. Taps go to buttons found by their
 * pack#frame texture, server packets are pushed into the stub servers, and the packets the client
 * sends are read back from them. Scene state such as the storage window and the entity map is read
 * through reflection with GameHarness.field. Each test starts a fresh logged-in game, and the
 * After method stops it.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belteza.mmo.network.EntityClass;
import com.belteza.mmo.network.MMONetwork.*;
import com.pelnonor.commons.ItemView;
import com.solsadex.game.EntityView;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.TiledBackground;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.layer.Layer;
import com.solsadex.game.view.texture.TextureInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Placing a clan building, its storage and its info window. */
@RunWith(RobolectricTestRunner.class)
public class ClanBuildingsJobTest {
	private GameHarness game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	private static String texture(Playable p) {
		TextureInfo t = p.getSpriteModel() == null ? null : p.getSpriteModel().getTextureInfo();
		// A key such as "context_buttons#6": the pack name plus the first frame of the texture
		// info, or "" when there is no pack.
		return t == null || t.getPack() == null ? "" : t.getPack().getName() + "#" + t.getPosition();
	}

	private Layer user() {
		return game.scene().getLayerManager().getUserLayer();
	}

	private Layer popup() {
		return game.scene().getLayerManager().getPopupLayer();
	}

	/** The topmost playable of the layer drawn with that pack#frame, or null. */
	private static Playable find(Layer layer, String texture) {
		// reduce keeps the last match, which is the one drawn on top.
		return layer.getContainedPlayables().stream().filter(p -> texture.equals(texture(p))).reduce((a, b) -> b).orElse(null);
	}

	/** Taps a map pixel where the screen shows it (its visible part at the top edge). */
	private void tapMap(V2d px) throws InterruptedException {
		V2d off = GameHarness.<TiledBackground>field(game.scene(), "tiledBackground").getOffset();
		// The screen point is the map pixel minus the background offset; y is capped at HEIGHT -
		// 10, so a point past that edge is tapped just inside it.
		game.tap(px.getX() - off.getX(), Math.min(px.getY() - off.getY(), GameHarness.HEIGHT - 10));
	}

	private static List<ItemView> slots(Object storage, int row) {
		// storageItems maps a row number to its slot list.
		return GameHarness.<Map<Integer, List<ItemView>>>field(storage, "storageItems").get(row);
	}

	/** The ids of the items in a storage's slots (empty slots left out). */
	private static List<Integer> ids(Object storage, int row) {
		// Ids of 0 or less are dropped as empty slots; order and duplicates are kept.
		return slots(storage, row).stream().map(v -> v.getItem().getId()).filter(id -> id > 0).collect(Collectors.toList());
	}

	private static ItemView slot(Object storage, int row, int itemId) {
		// Throws NoSuchElementException if the row holds no such item.
		return slots(storage, row).stream().filter(v -> v.getItem().getId() == itemId).findFirst().get();
	}

	/** The finished 4000 on the hero's tile (70,76), or null. */
	private EntityView built() {
		// Matched by centre pixel: 70 × 32 + 192 = 2432 and 76 × 32 + 192 = 2624.
		return GameHarness.<Map<Integer, EntityView>>field(game.scene(), "entities").values().stream()
				.filter(e -> GameHarness.field(e, "type") == EntityClass.CLAN_BUILDING
						&& e.getSpriteModel().getPosition().equals(new V2d(70 * 32 + 192, 76 * 32 + 192))).findFirst().orElse(null);
	}

	private void start() throws Exception {
		game = GameHarness.start("kate", "pass");
		game.waitForHero(5000);
	}

	private long sent(Class<?> type) {
		// Counts every packet of that type the stub server received during the whole test.
		return game.servers.received.stream().filter(type::isInstance).count();
	}

	@Test
	public void placesABuildingAndUsesItsStorage() throws Exception {
		start();
		// Taps the friends button, the clans button, then the context button and the building
		// picked by texture.
		game.tap(GameHarness.<Playable>field(game.scene(), "friendsButton"));
		game.tap(GameHarness.<Playable>field(GameHarness.field(game.scene(), "friendsWindow"), "clansButton"));
		game.tap(find(user(), "context_buttons#6"));
		game.tap(find(user(), "clan_buildings#0"));
		// Choosing building 4000 asks the server for its info.
		assertEquals(4000, game.received(PacketNewClanBuildingInfo.class, 3000).entityId);
		assertTrue(game.until(() -> find(popup(), "action_buttons#2") != null, 3000)); // not built yet: OK places it
		game.tap(find(popup(), "action_buttons#2"));
		PacketCheckValidBuildPosition check = game.received(PacketCheckValidBuildPosition.class, 3000);
		assertEquals(4000, check.entityId);
		assertEquals(new V2d(70, 76), check.tilePos); // the screen centre
		assertTrue(game.until(() -> find(user(), "build_field#0") != null, 3000));
		// Entering placement closes both the info popup and the friends window.
		assertTrue(popup().getContainedPlayables().isEmpty());
		assertNull(GameHarness.field(game.scene(), "friendsWindow"));

		// Tapping ui_controlls#0 sends the build request for the checked tile and removes the
		// build field.
		tapMap(find(user(), "ui_controlls#0").getSpriteModel().getPosition());
		assertEquals(new V2d(70, 76), game.received(PacketClanBuild.class, 3000).tilePos);
		assertNull(find(user(), "build_field#0"));
		// The finished building appears once the server adds the entity, within 6 s.
		assertTrue(game.until(() -> built() != null, 6000));

		EntityView house = built();
		// its corner by the hero: the tap also walks the hero to tile (71,77)
		tapMap(V2d.add(house.getSpriteModel().getPosition(), new V2d(-130, -130)));
		Playable store = GameHarness.<List<Playable>>field(house, "contextButtons").stream()
				.filter(b -> texture(b).equals("context_buttons#11")).findFirst().get();
		// Context button positions are relative to the building, so the building's centre is
		// added.
		tapMap(V2d.add(house.getSpriteModel().getPosition(), store.getSpriteModel().getPosition()));
		assertTrue(game.until(() -> GameHarness.field(game.scene(), "buildingStorage") != null, 3000));
		Object storage = GameHarness.field(game.scene(), "buildingStorage");
		// Row 0 is the building's store and row 3 the source of items put into it.
		assertEquals(Arrays.asList(36, 100), ids(storage, 0));
		assertEquals(Arrays.asList(4, 27, 27, 28, 31, 36, 36, 100), ids(storage, 3));

		// action_buttons#6 puts the chosen item into the store: one 36 moves from row 3 to the end
		// of row 0, and the client reports it.
		game.tap(slot(storage, 3, 36));
		game.tap(find(popup(), "action_buttons#6"));
		assertEquals(36, game.received(PacketAddClanBuildingItem.class, 3000).itemId);
		assertEquals(Arrays.asList(36, 100, 36), ids(storage, 0));
		assertEquals(Arrays.asList(4, 27, 27, 28, 31, 36, 100), ids(storage, 3));
		game.tap(slot(storage, 0, 100));
		// action_buttons#7 takes the chosen item out of row 0.
		game.tap(find(popup(), "action_buttons#7"));
		assertEquals(100, game.received(PacketRemoveClanBuildingItem.class, 3000).itemId);
		assertEquals(Arrays.asList(36, 36), ids(storage, 0));
		// Back closes the storage window, which clears the scene's field.
		game.back();
		assertNull(GameHarness.field(game.scene(), "buildingStorage"));
	}

	private static PacketBuildingInfoV2 info(int id, int uniqueId, int life, boolean upgrade) {
		PacketBuildingInfoV2 p = new PacketBuildingInfoV2();
		// maxLife 400 and price 100 are fixed; an upgradable building costs two planks and two
		// stones.
		p.id = id; p.uniqueId = uniqueId; p.life = life; p.maxLife = 400; p.price = 100; p.upgrade = upgrade;
		p.upgradePlanks = p.upgradeStones = upgrade ? 2 : 0;
		return p;
	}

	/**
	 * Info of a built building has only the close button; an upgradable one shows its costs and
	 * OK asks for the upgrade. Walls snap to the 4-tile grid; a taken place shows only cancel; a
	 * map tap checks the tapped place; cancel builds nothing.
	 */
	@Test
	public void infoActionsAndPlacementRules() throws Exception {
		start();
		// uniqueId 14 with full life is a built building, so only the close control shows.
		game.servers.push(info(4030, 14, 400, false));
		assertTrue(game.until(() -> find(popup(), "ui_controlls#11") != null, 3000));
		assertNull(find(popup(), "action_buttons#2"));
		assertNull(find(popup(), "items/1#41")); // no plank cost
		game.tap(find(popup(), "ui_controlls#11"));
		assertTrue(popup().getContainedPlayables().isEmpty());

		// The same building, now upgradable: OK and the plank cost appear, and OK sends the
		// upgrade for uniqueId 14.
		game.servers.push(info(4030, 14, 400, true));
		assertTrue(game.until(() -> find(popup(), "action_buttons#2") != null, 3000));
		assertTrue(find(popup(), "items/1#41") != null);
		game.tap(find(popup(), "action_buttons#2"));
		assertEquals(14, game.received(PacketClanBuildingUpgradeV2.class, 3000).uniqueId);

		// uniqueId 0 with no life is not built, so OK starts placement for building 4030.
		game.servers.push(info(4030, 0, 0, false));
		assertTrue(game.until(() -> find(popup(), "action_buttons#2") != null, 3000));
		game.tap(find(popup(), "action_buttons#2"));
		assertEquals(new V2d(68, 76), game.received(PacketCheckValidBuildPosition.class, 3000).tilePos); // the gate's place
		// build_field#1 with no ui_controlls#0 marks the gate's place as taken, so only cancel is
		// offered.
		assertTrue(game.until(() -> find(user(), "build_field#1") != null, 3000));
		assertNull(find(user(), "ui_controlls#0"));
		// Snapping: 2040 / 32 = 63.75 and 2408 / 32 = 75.25 give tile (63, 75); rounding each down
		// to a multiple of 4 gives (60, 72).
		game.tap(200, 200); // map px (2040,2408): tile (63,75), on the grid (60,72)
		assertTrue(game.until(() -> find(user(), "build_field#0") != null, 3000));
		assertEquals(new V2d(60, 72), game.servers.received.stream().filter(PacketCheckValidBuildPosition.class::isInstance)
				.map(p -> ((PacketCheckValidBuildPosition) p).tilePos).reduce((a, b) -> b).get());
		// ui_controlls#1 cancels: the field and the confirm control disappear, and ten more frames
		// send no build request.
		tapMap(find(user(), "ui_controlls#1").getSpriteModel().getPosition());
		assertNull(find(user(), "build_field#0"));
		assertNull(find(user(), "ui_controlls#0"));
		game.frames(10);
		assertEquals(0, sent(PacketClanBuild.class));
	}

	/** The store takes no more than its size; nothing is taken out into a full backpack. */
	@Test
	public void storageLimits() throws Exception {
		start();
		// A backpack of size 0 makes any take-out fail.
		game.servers.push(new PacketBackpackSize(0));
		// The storage opens without a tap: the items packet alone brings up the window, with 36
		// and 100 stored and 27 offered in row 3.
		game.servers.push(new PacketClanBuildingItems(new ArrayList<>(Arrays.asList(36, 100)), new ArrayList<>(Arrays.asList(27)), 2));
		assertTrue(game.until(() -> GameHarness.field(game.scene(), "buildingStorage") != null, 3000));
		Object storage = GameHarness.field(game.scene(), "buildingStorage");
		game.tap(slot(storage, 3, 27));
		game.tap(find(popup(), "action_buttons#6"));
		// With two items already stored, putting in the 27 is refused with a toast.
		assertEquals(game.activity.getString(R.string.notification_STORAGE_IS_FULL), ShadowToast.getTextOfLatestToast());
		game.tap(slot(storage, 0, 36));
		game.tap(find(popup(), "action_buttons#7"));
		assertEquals(game.activity.getString(R.string.notification_BACKPACK_IS_FULL), ShadowToast.getTextOfLatestToast());
		// Both refusals leave the rows as they were and send no packets.
		assertEquals(Arrays.asList(36, 100), ids(storage, 0));
		game.frames(10);
		assertEquals(0, sent(PacketAddClanBuildingItem.class) + sent(PacketRemoveClanBuildingItem.class));
	}
}
