/*
 * Puts name-recording playables in the units, user and popup layers and taps through TestContext
 * to check which layers are asked, in what order, and where a consumed tap stops.
 */
package com.solsadex.game.view.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsadex.game.TestContext;
import com.solsadex.game.event.Event;
import com.solsadex.game.model.Playable;
import com.solsadex.game.util.V2d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayerManagerTest {
	private final TestContext t = new TestContext();
	private final StringBuilder got = new StringBuilder();

	private Playable put(Layer layer, final String name, final boolean consume) {
		Playable p = new Playable(t.ctx) {
			public boolean onEvent(Event event) {
				got.append(name);
				return consume;
			}
		};
		layer.addPlayable(p);
		return p;
	}

	@Test
	public void tapGoesTopmostFirstUntilConsumedAndOnlyUserLayersWhenSoShown() {
		LayerManager lm = t.layers;
		put(lm.getUnitsLayer(), "a", true);
		put(lm.getUnitsLayer(), "b", true);
		Playable user = put(lm.getUserLayer(), "u", true);
		put(lm.getPopupLayer(), "p", false);
		assertTrue(t.tap(V2d.V0));
		// The popup declines, the user layer consumes, and the units layer is never asked.
		assertEquals("pu", got.toString());
		lm.getUserLayer().remove(user);
		assertTrue(t.tap(V2d.V0));
		assertEquals("pupb", got.toString()); // the last added unit is on top
		lm.setShowOnlyUserLayer(true);
		assertFalse(t.tap(V2d.V0));
		// Only the popup is asked now: the units layer is skipped while only the user layer shows,
		// and the emptied user layer consumes nothing.
		assertEquals("pupbp", got.toString());
	}
}
