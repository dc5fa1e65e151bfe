/*
 * Checks Button hit testing and click handling on a 50 px button at (100, 100), whose listener
 * counts clicks and returns the field consume, with sounds read from the TestContext.
 */
package com.solsadex.game.model.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsadex.game.TestContext;
import com.solsadex.game.effects.StandardSoundDefinitions;
import com.solsadex.game.event.UIEvent;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextureInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ButtonTest {
	private final TestContext t = new TestContext();
	private int clicks;
	private boolean consume = true;

	private Button button(boolean shiftable) {
		Button b = new Button(t.ctx, new TextureInfo(), new V2d(100, 100), shiftable);
		b.setSize(new V2d(50));
		b.setOnClickListener(new OnClickListener() {
			public boolean onClick() {
				clicks++;
				return consume;
			}
		});
		return b;
	}

	@Test
	public void tapInsideClicksWithSoundOutsideDoesNot() {
		Button b = button(false);
		// (126, 100) is 26 px right of the centre, just past the 25 px half width, so there is no
		// click.
		assertFalse(b.onEvent(new UIEvent(new V2d(126, 100), new V2d(100, 100))));
		assertEquals(0, clicks);
		// (125, 75) sits on the corner and counts as inside, so the edges are included.
		assertTrue(b.onEvent(new UIEvent(new V2d(125, 75), new V2d(0, 0))));
		assertEquals(Arrays.asList(StandardSoundDefinitions.CLICK), t.sounds);
		consume = false; // a declined tap goes on, silently
		assertFalse(b.onEvent(new UIEvent(new V2d(100, 100), V2d.V0)));
		assertEquals(2, clicks);
		assertEquals(1, t.sounds.size());
		consume = true; // a map button is hit at the map position
		// The shiftable button ignores the screen point (0, 0) and is hit at the map point (90,
		// 110).
		assertTrue(button(true).onEvent(new UIEvent(V2d.V0, new V2d(90, 110))));
		assertEquals(3, clicks);
	}
}
