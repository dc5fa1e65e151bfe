/*
 * Taps the zoom and minimap buttons, found by their scene field names. It then reads back the
 * tiled background's screen size (the visible map area in map pixels), the button positions, and
 * the tile in the click packet. The layout test instead calls the renderer's onSurfaceChanged
 * directly to switch to a portrait size.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belteza.mmo.network.MMONetwork.PacketClickedMapPoint;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.TiledBackground;
import com.solsadex.game.util.V2d;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Zoom in and out within the limits; a new screen size or orientation lays out again. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobTest {
	private GameHarness game;
	private TiledBackground map;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	private void enter() throws Exception {
		game = GameHarness.start("kate", "pass");
		game.waitForHero(5000);
		game.frames(3);
		map = GameHarness.field(game.scene(), "tiledBackground");
	}

	private V2d at(String button) {
		// Returns the live position object, so callers wrap it in new V2d where the value must
		// stay fixed across later taps.
		return GameHarness.<Playable>field(game.scene(), button).getSpriteModel().getPosition();
	}

	/** Taps the button n times; the new visible map size comes a frame later. */
	private void tap(String button, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			game.tap(GameHarness.<Playable>field(game.scene(), button));
		}
		// The new size is only read after this extra frame.
		game.frame();
	}

	@Test
	public void zoomsWithinTheLimits() throws Exception {
		enter();
		// not while a window is open
		tap("miniMap", 1);
		tap("zoomIn", 1);
		// With the minimap window open, the zoom tap changes nothing.
		assertEquals(new V2d(800, 480), map.getScreenSize());
		game.back();
		V2d backpack = new V2d(at("backpackButton"));
		tap("zoomIn", 1);
		// One zoom-in step shrinks the view by 50 x 30 here: from 800 x 480 to 750 x 450.
		assertEquals(new V2d(750, 450), map.getScreenSize());
		// only the map and the minimap's frame change: the buttons stay
		assertEquals(new V2d(750, 450), GameHarness.field(GameHarness.field(game.scene(), "miniMap"), "screenSize"));
		assertEquals(backpack, at("backpackButton"));
		tap("zoomIn", 10);
		// Ten more taps stop at the limit 400 x 240, so the taps beyond it are ignored.
		assertEquals(new V2d(400, 240), map.getScreenSize());
		// a tap on the zoomed map gives the tile under the finger
		V2d offset = map.getOffset();
		game.tap(450, 90);
		// At 400 x 240 each screen pixel covers half a map pixel, so the tap at (450, 90) hits map
		// pixel offset + (225, 45) before the division by 32.
		assertEquals(new V2d((offset.getX() + 225) / 32, (offset.getY() + 45) / 32), game.received(PacketClickedMapPoint.class, 2000).tile);
		tap("zoomOut", 30);
		// Thirty zoom-outs stop at the upper limit of 1600 x 960.
		assertEquals(new V2d(1600, 960), map.getScreenSize());
	}

	@Test
	public void portraitLaysEverythingOutAgain() throws Exception {
		enter();
		// landscape: the friends button beside the backpack button
		assertTrue(at("friendsButton").getX() < at("backpackButton").getX());
		tap("miniMap", 1);
		// Acts as if the surface became 480 wide and 800 high.
		game.activity.getRenderer().onSurfaceChanged(game.gpu.gl, 480, 800);
		game.frame();
		// the open world map is made again for the new size
		assertEquals(new V2d(240, 400), at("worldMap"));
		V2d backpack = at("backpackButton");
		assertTrue(backpack.getX() > 400 && backpack.getX() < 480 && backpack.getY() > 720);
		// portrait: in the column under it
		assertEquals(backpack.getX(), at("friendsButton").getX());
		assertTrue(at("friendsButton").getY() < at("chatButton").getY());
		assertEquals(new V2d(480, 800), map.getScreenSize());
		// The fire button touches the right edge: its x is 480 minus half its requested width,
		// since a sprite's position is its centre.
		assertEquals(480 - GameHarness.<Playable>field(game.scene(), "fireButton").getSpriteModel().getRequestedSize().getX() / 2,
				at("fireButton").getX());
	}
}
