/*
 * Drives a map change through GameHarness. In one test the hero walks to the portal, the game logs
 * in again and loads map 1.0; in the other a pushed PacketChangeMap names a port nobody listens on
 * and the game ends. The helpers read the hero's cell and unit state by reflection, and they turn
 * a map cell into a screen tap using the 32-pixel cell and the background's offset.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belteza.mmo.network.MMONetwork.PacketChangeMap;
import com.belteza.mmo.network.MMONetwork.PacketLoginPacket;
import com.belteza.mmo.network.ServerAddress;
import com.solsadex.game.EntityView;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.TiledBackground;
import com.solsadex.game.model.entities.UnitStateDefinitions;
import com.solsadex.game.util.V2d;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

/** Walking next to the portal reconnects to the next map's game server and loads that map. */
@RunWith(RobolectricTestRunner.class)
public class MapChangeJobTest {
	private GameHarness game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	private V2d heroCell() {
		EntityView hero = GameHarness.field(game.scene(), "hero");
		// mapPosition is in cells, not pixels; null until the hero exists.
		return hero == null ? null : GameHarness.field(hero, "mapPosition");
	}

	/** The hero has stopped in the cell: the camera stays where it is. */
	private boolean stoppedAt(V2d cell) {
		// Being in the cell is not enough; the unit state must also be STOP.
		return cell.equals(heroCell()) && GameHarness.<EntityView>field(game.scene(), "hero").getUnitState() == UnitStateDefinitions.STOP;
	}

	/** Taps the middle of a map cell, on the screen. */
	private void tapCell(int x, int y) throws InterruptedException {
		V2d off = GameHarness.<TiledBackground>field(game.scene(), "tiledBackground").getOffset();
		// The centre of cell (x, y) in map pixels, minus the offset. For example, cell 86 with
		// offset 2600 gives 86*32+16-2600 = 168.
		game.tap(x * 32 + 16 - off.getX(), y * 32 + 16 - off.getY());
	}

	private List<Playable> units() {
		return game.scene().getLayerManager().getUnitsLayer().getContainedPlayables();
	}

	@Test
	public void walksThroughThePortal() throws Exception {
		game = GameHarness.start("tom", "secret");
		// More than ten units shows that the first map's entities have loaded.
		assertTrue(game.until(() -> heroCell() != null && units().size() > 10, 5000));
		tapCell(86, 87); // off the elder's and the wolves' cells
		assertTrue(game.until(() -> stoppedAt(new V2d(86, 87)), 5000));
		tapCell(92, 88); // the portal, at the right of the screen
		assertTrue(game.until(() -> "1.0".equals(game.ctx().getGameController().getCurrentLevelName()) && units().size() == 4, 10000));
		// Two logins: one for the first map and one for the next map's server.
		assertEquals(2, game.servers.received.stream().filter(PacketLoginPacket.class::isInstance).count());
		assertEquals(new V2d(16, 16), heroCell());
		// the hero, the wolf, the sign and the portal of map 1.0; none of map 0.0
		assertTrue(units().stream().anyMatch(u -> new V2d(24, 24).equals(GameHarness.field(u, "mapPosition"))));
		assertEquals("minimaps/1.0", GameHarness.<Playable>field(game.scene(), "miniMap").getSpriteModel().getTextureInfo().getPack().getName());
		assertFalse(game.activity.isFinishing());
		// the toolbox was emptied for the new server's items: two potions 27, not four
		Map<Integer, Playable> box = GameHarness.field(game.scene(), "toolboxButtons");
		// Frames give the new server's item packets time to refill the toolbox.
		game.frames(20);
		assertEquals(2, GameHarness.<Integer>field(box.get(27), "count").intValue());
	}

	/** A game server that cannot be reached ends the game with its message. */
	@Test
	public void unreachableServerEndsTheGame() throws Exception {
		game = GameHarness.start("tom", "secret");
		assertTrue(game.until(() -> heroCell() != null, 5000));
		int port;
		// The socket is closed at once, so nothing listens on that port when the game tries it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		game.servers.push(new PacketChangeMap(new ServerAddress("127.0.0.1", port), "1.0"));
		// Allows up to 15 s for the connection attempt to fail.
		assertTrue(game.until(() -> game.activity.isFinishing(), 15000));
		assertEquals(game.activity.getString(R.string.notification_server_connection_problem), ShadowToast.getTextOfLatestToast());
	}
}
