/*
 * Checks the tutorial tips, shown as toasts and looked up by string resource id. later runs the
 * task executor with a time TUTORIAL_DELAY ahead, so the next queued tip fires without real
 * waiting, then renders a frame. A new user gets the tips in order; an existing user set to level
 * 0 away from the start gets none.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belteza.mmo.network.MMONetwork.PacketLevelChangeV2;
import com.pelnonor.logic.LogicGS;
import com.solsadex.game.EntityView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A new hero (level 0, life 7, map 0.0 near 80,80) gets the tutorial's tips, one at a time. */
@RunWith(RobolectricTestRunner.class)
public class TutorialJobTest {
	private GameHarness game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	private boolean tip(int id) {
		return ShadowToast.showedToast(game.activity.getString(id));
	}

	/** The tips queued so far come out, TUTORIAL_DELAY apart. */
	private void later() throws InterruptedException {
		// Running with a future time fires the tasks due by then; each call here releases one more
		// tip.
		game.ctx().getTaskExecutor().execute(System.currentTimeMillis() + LogicGS.TUTORIAL_DELAY);
		game.frame();
	}

	@Test
	public void newHeroGetsTheTips() throws Exception {
		game = GameHarness.start("tom", "secret");
		assertTrue(game.until(() -> tip(R.string.notification_TUTORIAL_TIP1), 5000));
		// The second tip is queued but not yet shown until the delay passes.
		assertFalse(tip(R.string.notification_TUTORIAL_TIP2));
		later();
		assertTrue(tip(R.string.notification_TUTORIAL_TIP2));
		// the elder (entity 200) came into view
		assertFalse(tip(R.string.notification_TUTORIAL_FORESTER_SHOW));
		later();
		assertTrue(tip(R.string.notification_TUTORIAL_FORESTER_SHOW));
	}

	@Test
	public void noTutorialAwayFromTheStart() throws Exception {
		game = GameHarness.start("kate", "pass");
		game.waitForHero(5000);
		// kate (level 4) is 11 cells from (80,80): level 0 alone starts nothing
		EntityView hero = GameHarness.field(game.scene(), "hero");
		// The server sets the hero's level to 0, addressing it by its uniqueId.
		game.servers.push(new PacketLevelChangeV2(GameHarness.<Integer>field(hero, "uniqueId"), 0));
		assertTrue(game.until(() -> GameHarness.<Integer>field(game.scene(), "level") == 0, 3000));
		// No tutorial object is created, even though level 0 has arrived.
		assertNull(game.scene().getTutorial());
		assertFalse(tip(R.string.notification_TUTORIAL_TIP1));
	}
}
