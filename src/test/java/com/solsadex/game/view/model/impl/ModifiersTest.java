/*
 * Moves an icon's sprite by calling update with chosen times and reads the frame and position its
 * modifiers leave; events reach listeners only when the TestContext's task queue is executed.
 */
package com.solsadex.game.view.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsadex.game.TestContext;
import com.solsadex.game.event.Event;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.TextureInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModifiersTest {
	private final TestContext t = new TestContext();
	private final Icon icon = new Icon(t.ctx, new TextureInfo(null, 5, 3), V2d.V0);
	private final SpriteModel sprite = icon.getSpriteModel();
	private final StringBuilder got = new StringBuilder();

	@Test
	public void animationRunsItsEndActionEachPassAndStopsAfterTheLoops() {
		AnimationModifier a = new AnimationModifier(t.ctx, 100);
		a.setLoopCount(2);
		// The action is on the third frame, shown as texture 7, so it runs once in each of the two
		// passes.
		a.setFrameAction(3, new Runnable() {
			public void run() {
				got.append("end" + sprite.getTextureNumber() + " ");
			}
		});
		sprite.setAnimateModifier(a);
		// At 100 ms a frame from the first update at 1000: 1099 is still 5, 1100 gives 6, 1300
		// wraps to 5 for the second pass, and that pass stops on 7 from 1500 on.
		long[] times = {1000, 1099, 1100, 1200, 1300, 1400, 1500, 1600, 1700};
		int[] frames = {5, 5, 6, 7, 5, 6, 7, 7, 7};
		for (int i = 0; i < times.length; i++) {
			icon.update(times[i]);
			assertEquals("at " + times[i], frames[i], sprite.getTextureNumber());
		}
		assertEquals("end7 end7 ", got.toString());
		assertTrue(a.isFinished());
	}

	@Test
	public void moveArrivesAtItsSpeedAndTellsTheListenerWithEvent11() {
		Playable listener = new Playable(t.ctx) {
			public boolean onEvent(Event event) {
				got.append(event.getEventType());
				return true;
			}
		};
		sprite.setPositionModifier(new PositionModifier(t.ctx, new V2d(100, 0), 10, listener));
		icon.update(1000);
		icon.update(1500);
		// From 1000 to 1500 the sprite covers 50 of the 100 px, so arrival falls at 2000.
		assertEquals(new V2d(50, 0), sprite.getPosition());
		t.tasks.execute(System.currentTimeMillis() + 1000);
		assertEquals("", got.toString());
		icon.update(2000);
		assertEquals(new V2d(100, 0), sprite.getPosition());
		assertNull(sprite.getPositionModifier());
		// Arrival drops the modifier and hands event 11 to the task queue, so the listener hears
		// of it only on execute.
		t.tasks.execute(System.currentTimeMillis());
		assertEquals("11", got.toString());
	}
}
