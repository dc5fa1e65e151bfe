/*
 * Starts the game activity against the harness's test servers. It checks the successful path, from
 * the initial login to the map load, and each refusal, where the activity must finish with the
 * matching toast and no scene. Failures are set up through the harness: a higher minimum protocol
 * on the servers, a settings string that changes the login port, or a minimum version that stops
 * the game before it sends anything.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belteza.mmo.network.InitialNetwork.PacketInitialLoginV2;
import com.belteza.mmo.network.MMONetwork.PacketLoginPacket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in and enter the world; the refusals end the game showing their message. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private GameHarness game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void logsInAndLoadsTheMap() throws Exception {
		game = GameHarness.start("tom", "secret");
		assertEquals("lang_", game.received(PacketInitialLoginV2.class, 5000).loginParams);
		// The password travels in the second login packet, after the initial login that carries
		// the login parameters.
		assertEquals("secret", game.received(PacketLoginPacket.class, 5000).password);
		assertTrue(game.until(() -> !game.scene().getLayerManager().getUnitsLayer().getContainedPlayables().isEmpty(), 5000));
		// The first map loaded is level "0.0".
		assertEquals("0.0", game.ctx().getGameController().getCurrentLevelName());
		// the map's big tiles and the sprites went to the GPU
		assertTrue(game.gpu.textures.size() > 4);
	}

	/** Starts the game and waits for it to end with the toast of notification string id. */
	private void refused(String login, String password, int message) throws Exception {
		game.launch(login, password);
		// The 15 seconds leave time for connection attempts to fail.
		assertTrue(game.until(() -> game.activity.isFinishing(), 15000));
		assertEquals(game.activity.getString(message), ShadowToast.getTextOfLatestToast());
		// The error_message setting must be left empty once its toast has shown.
		assertEquals("", game.settings().readSetting("error_message", ""));
		assertTrue(game.scene() == null);
	}

	@Test
	public void unknownUser() throws Exception {
		game = new GameHarness();
		refused("nobody", "x", R.string.notification_no_such_user);
	}

	@Test
	public void badPassword() throws Exception {
		game = new GameHarness();
		refused("tom", "wrong", R.string.notification_bad_password);
	}

	@Test
	public void clientTooOld() throws Exception {
		game = new GameHarness();
		// Raising the servers' minimum protocol makes them refuse this client.
		game.servers.minProtocol = 68;
		refused("tom", "secret", R.string.notification_upgrade_game);
	}

	@Test
	public void noServer() throws Exception {
		game = new GameHarness("login_port=1");
		refused("tom", "secret", R.string.notification_server_connection_problem);
	}

	@Test
	public void versionBelowMinimumDoesNotStart() throws Exception {
		game = new GameHarness("min_version=68");
		game.launch("tom", "secret");
		// No renderer is created and the servers receive nothing, so the version check happens
		// before any connection.
		assertTrue(game.activity.getRenderer() == null);
		assertFalse(game.servers.received.iterator().hasNext());
	}
}
