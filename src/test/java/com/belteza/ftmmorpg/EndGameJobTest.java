/*
 * Covers how a session ends. A death packet carrying the hero's own unique id brings up the
 * defeated screen, whose end button finishes the activity and drops the scene. Stopped servers
 * bring up the disconnected mark but leave the activity running. Back first closes the open window
 * and only then finishes. Screens are recognised by the texture pack of the sprites in the user
 * layer.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belteza.mmo.network.MMONetwork.PacketDeathEntityV2;
import com.solsadex.game.EntityView;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.WaitIcon;
import com.solsadex.game.model.Playable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The hero's death ends the game through the defeated screen; a lost connection; back. */
@RunWith(RobolectricTestRunner.class)
public class EndGameJobTest {
	private GameHarness game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	private void enter() throws Exception {
		game = GameHarness.start("kate", "pass");
		game.waitForHero(5000);
		// A few frames after the hero appears let the interface settle before the test acts.
		game.frames(3);
	}

	private List<Playable> user() {
		return game.scene().getLayerManager().getUserLayer().getContainedPlayables();
	}

	private boolean shows(SpecificPack pack) {
		// The null checks skip playables that have no sprite model or texture info.
		return user().stream().anyMatch(p -> p.getSpriteModel() != null && p.getSpriteModel().getTextureInfo() != null
				&& p.getSpriteModel().getTextureInfo().getPack() == pack);
	}

	@Test
	public void heroDeathShowsDefeatedThenEnds() throws Exception {
		enter();
		EntityView hero = GameHarness.field(game.scene(), "hero");
		// The packet carries the hero's unique id, read from the scene, so the client treats the
		// death as its own.
		game.servers.push(new PacketDeathEntityV2(GameHarness.<Integer>field(hero, "uniqueId")));
		assertTrue(game.until(() -> shows(SpecificPack.DEFEATED), 3000));
		// the stand-in advert is over at once: its wait mark goes and the button works
		assertTrue(game.until(() -> user().stream().noneMatch(WaitIcon.class::isInstance), 1000));
		// The extra frames give a late disconnected mark the chance to appear before the test
		// asserts that it did not.
		game.frames(5);
		// the connection the death closed is not shown as lost over it
		assertFalse(shows(SpecificPack.DISCONNECTED));
		game.tap(GameHarness.<Playable>field(game.scene(), "endGameButton"));
		assertTrue(game.activity.isFinishing());
		// Once the activity finishes, the harness returns no scene.
		assertNull(game.scene());
	}

	@Test
	public void lostConnectionShowsItsMark() throws Exception {
		enter();
		// Stopping the test servers closes the connection from the server side.
		game.servers.stop();
		assertTrue(game.until(() -> shows(SpecificPack.DISCONNECTED), 3000));
		assertFalse(game.activity.isFinishing());
	}

	@Test
	public void backClosesTheTopWindowThenEnds() throws Exception {
		enter();
		game.tap(GameHarness.<Playable>field(game.scene(), "miniMap"));
		Playable worldMap = GameHarness.field(game.scene(), "worldMap");
		assertTrue(user().contains(worldMap));
		// With the world map open, the first back only closes it; the second back, with no window
		// left, ends the game.
		game.back();
		assertFalse(user().contains(worldMap));
		assertFalse(game.activity.isFinishing());
		game.back();
		assertTrue(game.activity.isFinishing());
	}
}
