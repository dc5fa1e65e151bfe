/*
 * Opens the context menus of entities that the test servers place in the world and checks what
 * each button sends as a packet or a chat command. Entities are picked by type, id, name or map
 * tile, and buttons by their texture names, through the inherited ScreenSteps helpers. Server
 * packets pushed in the middle of a test change an entity's state, so later menus are built from
 * the new state. Every sent or said check scans all that the servers received in the session.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.*;

import com.belteza.mmo.network.EntityClass;
import com.belteza.mmo.network.FollowerCommand;
import com.belteza.mmo.network.MMONetwork.*;
import com.solsadex.game.EntityView;
import com.solsadex.game.util.V2d;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The context buttons of a player, a follower, an enemy and clan buildings send their packets. */
public class EntityMenuJobTest extends ScreenSteps {

	/**
	 * Packets address entities by uniqueId, not by the id the tests use to find them, so
	 * predicates compare against this value.
	 */
	private static int uid(EntityView e) {
		return GameHarness.<Integer>field(e, "uniqueId");
	}

	private EntityView of(EntityClass type, int id) {
		// An id of 0 matches any entity of the type, whichever one entity() returns first.
		return entity(e -> GameHarness.field(e, "type") == type && (id == 0 || GameHarness.<Integer>field(e, "id") == id));
	}

	@Test
	public void playerMenu() throws Exception {
		start("kate", "pass");
		EntityView ruby = entity("Ruby");
		// Ruby is a friend: the friend button removes her, then it adds her
		menu(ruby, "context_buttons#3");
		assertTrue(said("/delfriend Ruby"));
		assertTrue(game.until(() -> !game.scene().getFriends().contains("Ruby"), 3000));
		menu(ruby, "context_buttons#2");
		assertTrue(said("/addfriend Ruby"));
		// PvP target on, with the target mark, and off
		menu(ruby, "context_buttons#1");
		// The PvP packet names the player by name, in playerUid.
		assertTrue(sent(PacketSelectPVP.class, p -> p.playerUid.equals("Ruby") && p.selected));
		assertNotNull(find(ruby.getContainedPlayables(), "ui_controlls#10"));
		menu(ruby, "context_buttons#1");
		assertTrue(sent(PacketSelectPVP.class, p -> !p.selected));
		// The second press toggles targeting off and removes the mark from the player's sprite.
		assertNull(find(ruby.getContainedPlayables(), "ui_controlls#10"));
		// a duke may invite a player of no clan (Ruby's clan XYZ hides the button)
		tapMap(ruby.getSpriteModel().getPosition());
		assertNull(find(ruby.getContainedPlayables(), "context_buttons#7"));
		tapMap(ruby.getSpriteModel().getPosition());
		// Pushing a null clan name leaves Ruby without a clan; the wait lets the scene apply it
		// before her menu opens again.
		game.servers.push(new PacketClanNameV2(uid(ruby), null));
		assertTrue(game.until(() -> ruby.getClanName() == null, 3000));
		menu(ruby, "context_buttons#7");
		// An invitation is sent as a rank change to 1 for the named member.
		assertTrue(sent(PacketClanMemberRankChange.class, p -> p.memberName.equals("Ruby") && p.rank == 1));
		menu(ruby, "context_buttons#10");
		// typeText answers the prompt that the whisper button opens, and the message goes out as a
		// chat command.
		game.typeText("hello");
		assertTrue(said("/w Ruby hello"));
	}

	@Test
	public void followerMenu() throws Exception {
		start("tom", "secret");
		EntityView pet = of(EntityClass.HERO_FOLLOWER, 0);
		menu(pet, "context_buttons#12");
		// Follower commands carry the enum ordinal, so reordering FollowerCommand would change the
		// numbers sent.
		assertTrue(sent(PacketFollowerCommandV2.class, p -> p.uniqueId == uid(pet) && p.command == FollowerCommand.WAIT.ordinal()));
		// removing asks first: cancel sends nothing, OK removes it
		menu(pet, "context_buttons#3");
		tap(user(), "ui_controlls#1");
		menu(pet, "context_buttons#3");
		tap(user(), "ui_controlls#0");
		assertTrue(sent(PacketFollowerCommandV2.class, p -> p.command == FollowerCommand.REMOVE.ordinal()));
		// Exactly two follower packets, WAIT and REMOVE, prove that the cancelled removal sent
		// nothing.
		assertEquals(2, game.servers.received.stream().filter(p -> p instanceof PacketFollowerCommandV2).count());
		// The follower leaves the units layer only after the server acts on the removal.
		assertTrue(game.until(() -> !game.scene().getLayerManager().getUnitsLayer().getContainedPlayables().contains(pet), 3000));
	}

	@Test
	public void enemyMenuAndGoAway() throws Exception {
		start("tom", "secret");
		// The hero walks to (84, 80) first, and the wolf is then picked by its map tile rather
		// than by id.
		walkTo(new V2d(84, 80));
		EntityView wolf = entity(e -> GameHarness.field(e, "type") == EntityClass.ENEMY && e.getMapPosition().equals(new V2d(90, 84)));
		menu(wolf, "context_buttons#5");
		assertTrue(sent(PacketGetInfoV2.class, p -> p.uniqueId == uid(wolf)));
		// The info reply appears as a toast.
		assertTrue(game.until(() -> ShadowToast.showedToast("#300 hp 3/3"), 3000));
		menu(wolf, "context_buttons#1");
		// This button sends a clicked map point at the wolf's tile rather than a packet about the
		// entity.
		assertTrue(sent(PacketClickedMapPoint.class, p -> p.tile.equals(new V2d(90, 84))));
		EntityView pet = of(EntityClass.HERO_FOLLOWER, 0);
		menu(pet, "context_buttons#15");
		assertTrue(sent(PacketFollowerCommandV2.class, p -> p.command == FollowerCommand.GO_AWAY.ordinal()));
		// gone away, it is a walking unit without a menu
		assertTrue(game.until(() -> GameHarness.field(pet, "type") == EntityClass.WALKING_UNIT, 3000));
		tapMap(pet.getSpriteModel().getPosition());
		// Once the follower is a walking unit, tapping it builds no context buttons.
		assertTrue(GameHarness.<List<?>>field(pet, "contextButtons").isEmpty());
	}

	@Test
	public void clanBuildingMenus() throws Exception {
		start("kate", "pass");
		EntityView gate = of(EntityClass.CLAN_BUILDING, 4031), wall = of(EntityClass.CLAN_BUILDING, 4030);
		// the gate is tapped where the hero stands (a tap on an own building also walks the hero there)
		V2d at = V2d.add(this.<EntityView>field("hero").getSpriteModel().getPosition(), new V2d(0, 12));
		menu(gate, at, "context_buttons#9");
		assertTrue(sent(PacketUpgradeClanBuildingInfoV2.class, p -> p.uniqueId == uid(gate)));
		// Each info request opens a popup once the reply arrives; back closes it before the next
		// menu opens.
		assertTrue(game.until(() -> !popup().getContainedPlayables().isEmpty(), 3000));
		game.back();
		menu(gate, at, "context_buttons#5");
		assertTrue(sent(PacketClanBuildingInfoV2.class, p -> p.uniqueId == uid(gate)));
		assertTrue(game.until(() -> !popup().getContainedPlayables().isEmpty(), 3000));
		game.back();
		menu(gate, at, "context_buttons#8");
		// Selling asks for confirmation, which is given with the same button that confirmed the
		// follower removal.
		tap(user(), "ui_controlls#0");
		assertTrue(sent(PacketClanBuildingSellV2.class, p -> p.uniqueId == uid(gate)));
		// an enemy's building is targeted
		game.servers.push(new PacketUpdateEntityTypeV2(uid(wall), EntityClass.ENEMY_CLAN_BUILDING.ordinal()));
		assertTrue(game.until(() -> GameHarness.field(wall, "type") == EntityClass.ENEMY_CLAN_BUILDING, 3000));
		menu(wall, "context_buttons#1");
		assertTrue(sent(PacketTargetBuildingV2.class, p -> p.uniqueId == uid(wall) && p.targeted));
		// the storehouse 4000 stores: walk to it, tap it and its store button
		walkTo(new V2d(66, 83));
		EntityView store = of(EntityClass.CLAN_BUILDING, 4000);
		menu(store, "context_buttons#11");
		assertTrue(sent(PacketListClanBuildingItemsV2.class, p -> p.uniqueId == uid(store)));
		// The storage window exists only after the item list arrives.
		assertTrue(game.until(() -> field("buildingStorage") != null, 3000));
		// The gate that was sold earlier is no longer among the units.
		assertFalse(game.scene().getLayerManager().getUnitsLayer().getContainedPlayables().contains(gate));
	}
}
