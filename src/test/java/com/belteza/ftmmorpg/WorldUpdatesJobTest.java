/*
 * Starts a full client through GameHarness and waits for the hero. It then pushes server packets
 * and runs frames until a condition holds, checking how each packet changes the entity views in
 * the scene's entities map, the units, foreground and graves layers, the minimap dots, the tiled
 * background and the ambient crow. One test walks the whole sequence, so later steps rely on
 * earlier state: entities created first are moved, relabelled, killed and removed in turn. The
 * harness is stopped after the test so its threads end.
 */
package com.belteza.ftmmorpg;

import static com.solsadex.game.model.entities.UnitStateDefinitions.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belteza.mmo.network.EntityClass;
import com.belteza.mmo.network.MMONetwork.*;
import com.belteza.mmo.network.MissileType;
import com.pelnonor.commons.RpgPack;
import com.pelnonor.logic.WorkType;
import com.solsadex.game.EntityView;
import com.solsadex.game.Missile;
import com.solsadex.game.TexturePack;
import com.solsadex.game.model.BigTile;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.Tile;
import com.solsadex.game.model.TiledBackground;
import com.solsadex.game.model.entities.Crow;
import com.solsadex.game.model.entities.units.Unit;
import com.solsadex.game.model.ui.TextLabel;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.layer.Layer;
import com.solsadex.game.view.layer.LayerManager;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.Direction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The entity packets the server sends act on the entity views; tiles update; crows fly. */
@RunWith(RobolectricTestRunner.class)
public class WorldUpdatesJobTest {
	/**
	 * Created inside the test; stays null if starting failed, which is why stop checks it.
	 */
	private GameHarness game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	/**
	 * Reads the scene's private entities map by reflection; a uid not in view gives null, which
	 * the push conditions use to wait for creation.
	 */
	private EntityView ent(int uid) {
		return GameHarness.<Map<Integer, EntityView>>field(game.scene(), "entities").get(uid);
	}

	/** The server sends the packets; frames until done. */
	private void push(BooleanSupplier done, Object... packets) throws InterruptedException {
		// Every packet is queued before any frame runs, and the wait fails the test if the
		// condition is not met within 3 s.
		for (Object p : packets) {
			game.servers.push(p);
		}
		assertTrue(game.until(done, 3000));
	}

	private static boolean has(Layer layer, Class<?> type) {
		return layer.getContainedPlayables().stream().anyMatch(type::isInstance);
	}

	/** Frame of the entity's quest icon, -1 without one. */
	private static int questIcon(EntityView e) {
		// Returns the frame of the first child drawn from the UI icons pack, skipping children
		// without a sprite model or texture info.
		for (Playable p : e.getContainedPlayables()) {
			if (p.getSpriteModel() != null && p.getSpriteModel().getTextureInfo() != null
					&& p.getSpriteModel().getTextureInfo().getPack() == RpgPack.UI_ICONS) {
				return p.getSpriteModel().getTextureInfo().getPosition();
			}
		}
		return -1;
	}

	private static int frame(EntityView e) {
		return e.getSpriteModel().getTextureInfo().getPosition();
	}

	private static PacketCreateEntityV3 create(int x, int y, int id, int uid, EntityClass type, String label) {
		// Builds a create packet with life 5 and speed 10; the class goes as its ordinal, so the
		// enum order must match what the client decodes.
		return new PacketCreateEntityV3(new V2d(x, y), id, uid, 5, type.ordinal(), 10, label);
	}

	@Test
	public void entityPacketsActOnTheEntities() throws Exception {
		game = GameHarness.start("kate", "pass");
		// Entities are placed only after the hero is in the scene.
		game.waitForHero(5000);
		LayerManager lm = game.scene().getLayerManager();
		List<Playable> units = lm.getUnitsLayer().getContainedPlayables();
		// Waits for the last uid only; the asserts that follow check the other two from the same
		// batch.
		push(() -> ent(9005) != null, create(76, 78, 300, 9001, EntityClass.ENEMY, null), create(72, 78, 310, 9002, EntityClass.PLAYER, "Zed"),
				create(72, 74, 310, 9005, EntityClass.PLAYER, "Max"));
		EntityView wolf = ent(9001), zed = ent(9002);
		assertTrue(wolf instanceof Unit && units.contains(wolf) && units.contains(zed));
		assertEquals("wolf", wolf.getSpec());
		assertEquals(5, wolf.getLife());
		// minimap dots: 4 others, 6 players, 7 friends
		Map<EntityView, Playable> dots = GameHarness.field(GameHarness.field(game.scene(), "miniMap"), "dots");
		assertEquals(4, dots.get(wolf).getSpriteModel().getTextureInfo().getPosition());
		assertEquals(6, dots.get(zed).getSpriteModel().getTextureInfo().getPosition());
		assertEquals(7, dots.get(ent(9005)).getSpriteModel().getTextureInfo().getPosition());
		// packets naming an entity not in view are ignored
		push(() -> wolf.getLife() == 4, new PacketMoveEntityV2(9999, new V2d(1, 1)), new PacketDeathEntityV2(9999), new PacketRemoveEntityV2(9999),
				new PacketClanNameV2(9999, "X"), new PacketLevelChangeV2(9999, 1), new PacketEntitySetTargetV3(9001, 9999, 0), new PacketChangeLifeV2(9001, 4));
		// one cell is a walk, more than two a teleport
		push(() -> wolf.getMapPosition().getX() == 77, new PacketMoveEntityV2(9001, new V2d(77, 78)));
		// Moving from x 76 to 77 is one cell, so the unit walks.
		assertEquals(WALK, wolf.getUnitState());
		push(() -> wolf.getUnitState() == STOP, new PacketStopEntityV2(9001));
		push(() -> wolf.getUnitState() == ATTACK, new PacketAttackEntityV2(9001, Direction.W));
		// From 77 to 80 is three cells, past the two-cell limit, so the unit is placed at once,
		// which the exact sprite position checks.
		push(() -> wolf.getMapPosition().getX() == 80, new PacketMoveEntityV2(9001, new V2d(80, 78)));
		// The expected position is the map cell converted to sprite coordinates plus 16 on y.
		assertEquals(V2d.add(SpriteModel.toSpriteModelPosition(new V2d(80, 78)), new V2d(0, 16)), wolf.getSpriteModel().getPosition());
		// Both packets go in one batch, and the condition needs both of them applied.
		push(() -> wolf.getLife() == 2 && wolf.getSpeed() == 20, new PacketChangeLifeV2(9001, 2), new PacketChangeEntitySpeedV2(9001, 20));
		// The type is a private field read by reflection; the packet carries the ordinal.
		push(() -> GameHarness.field(wolf, "type") == EntityClass.HERO_FOLLOWER,
				new PacketUpdateEntityTypeV2(9001, EntityClass.HERO_FOLLOWER.ordinal()));
		// the label: [clan] name(level) special characters, in the colour sent
		TextLabel label = GameHarness.field(zed, "nameLabel");
		// Waits for the colour, then checks the text built from clan ABC in brackets, the name,
		// level 5 in parentheses and the trailing special characters.
		push(() -> label.getColor() == 0xff00ff00, new PacketClanNameV2(9002, "ABC"), new PacketSpecialCharactersEntityV2(9002, "*"),
				new PacketLevelChangeV2(9002, 5), new PacketLabelColorV2(9002, 0xff00ff00));
		assertEquals("[ABC] Zed(5)*", label.getText());
		// Quest ready shows icon frame 1, a quest level packet switches it to frame 3, and ready
		// false removes the icon so questIcon gives -1.
		push(() -> questIcon(zed) == 1, new PacketQuestReadyV2(9002, true));
		push(() -> questIcon(zed) == 3, new PacketQuestLevelV2(9002));
		push(() -> questIcon(zed) == -1, new PacketQuestReadyV2(9002, false));
		// the next frame of its texture (a one-frame texture shows no change)
		push(() -> GameHarness.<Integer>field(zed.getSpriteModel(), "textureNumber") == 1, new PacketChangeTextureV2(9002));
		// Mining facing east swaps in the east mining pack; the finished work id swaps to a pack
		// whose name lacks Mining.
		push(() -> ((TexturePack) zed.getSpriteModel().getTextureInfo().getPack()).getName().equals("Mining/mining_e"),
				new PacketStartWorkingV2(9002, WorkType.MINING.getId(), Direction.E));
		push(() -> zed.getSpriteModel().getTextureInfo().getPack() != null && !zed.getSpriteModel().getTextureInfo().getPack().toString().contains("Mining"),
				new PacketStartWorkingV2(9002, WorkType.FINISHED.getId(), Direction.E));
		// a thrown knife flies to the target and is gone; a spell animation lasts its seconds
		push(() -> has(lm.getForegroundLayer(), Missile.class), new PacketEntitySetTargetV3(9002, 9001, MissileType.KNIFE.getId()));
		assertTrue(game.until(() -> !has(lm.getForegroundLayer(), Missile.class), 5000));
		// Counting children before the cast lets the spell show as exactly one extra child, and
		// its end as a return to this count.
		int parts = zed.getContainedPlayables().size();
		push(() -> zed.getContainedPlayables().size() == parts + 1, new PacketCastingSpellV2(9002), new PacketCastedSpellV2(9002, 6, 1));
		assertTrue(game.until(() -> zed.getContainedPlayables().size() == parts, 3000));
		// death: a grave for 3 s; remove: gone at once
		push(() -> lm.getGravesLayer().getContainedPlayables().contains(wolf), new PacketDeathEntityV2(9001));
		assertFalse(units.contains(wolf));
		assertEquals(DEATH, wolf.getUnitState());
		// Removal takes the unit out at once, while the grave stays until its time runs out, hence
		// the 5 s wait after.
		push(() -> !units.contains(zed), new PacketRemoveEntityV2(9002));
		assertTrue(game.until(() -> !lm.getGravesLayer().getContainedPlayables().contains(wolf), 5000));
		// walls 4 cells apart join; removing one leaves the other alone
		push(() -> ent(9004) != null, create(40, 40, 4030, 9003, EntityClass.CLAN_BUILDING, null),
				create(44, 40, 4030, 9004, EntityClass.CLAN_BUILDING, null));
		// Two walls of template 4030, four cells apart on one row, take joined frames 7 and 6;
		// once the right one is removed, the left changes to frame 16.
		assertEquals(7, frame(ent(9003)));
		assertEquals(6, frame(ent(9004)));
		EntityView wall = ent(9003);
		push(() -> frame(wall) == 16, new PacketRemoveEntityV2(9004));
		// the tiles of a big tile in view are replaced and it is drawn again
		BigTile big = GameHarness.<TiledBackground>field(game.scene(), "tiledBackground").getBigTile(8, 9);
		int texture = big.getPrivateData();
		push(() -> big.getTiles().size() == 1 && big.getTiles().get(0).getTerrain() == 4,
				new PacketUpdateTails(new V2d(8, 9), new ArrayList<>(List.of(new Tile((byte) 4, (byte) 1, new V2d(3, 7), 0)))));
		// Extra frames give the redraw time to run; a redraw leaves a larger private data value
		// than before.
		game.frames(2);
		assertTrue(texture > 0 && big.getPrivateData() > texture);
		// some minutes later a crow has flown over the view
		game.ctx().getTaskExecutor().execute(System.currentTimeMillis() + 240000);
		assertTrue(game.until(() -> has(lm.getForegroundLayer(), Crow.class), 1000));
		// The earlier wait removed the missile, so the first foreground child is the crow.
		Playable crow = lm.getForegroundLayer().getContainedPlayables().get(0);
		V2d from = new V2d(crow.getSpriteModel().getPosition());
		game.frames(5);
		// After five frames its x has grown, so it is moving rightwards.
		assertTrue(crow.getSpriteModel().getPosition().getX() > from.getX());
	}
}
