/*
 * Drives a logged-in game through the activity's touch, tap and key input, then checks two things:
 * the packets the fake server records in servers.received, and where the hero ends up on the map.
 * Each test first calls enter, which builds the harness for a game type, stores the joystick
 * setting, launches, and waits for the scene's hero field. stop puts the static LogicGS.gameType
 * back, so a test that switches to another type does not affect the tests run after it.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.belteza.mmo.network.MMONetwork.PacketAttackHero;
import com.belteza.mmo.network.MMONetwork.PacketClickedMapPoint;
import com.belteza.mmo.network.MMONetwork.PacketMoveHero;
import com.pelnonor.logic.GAME;
import com.pelnonor.logic.LogicGS;
import com.solsadex.game.EntityView;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.TiledBackground;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.Direction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Move: a map tap, or the joystick; attack: the fire button or the fire key. */
@RunWith(RobolectricTestRunner.class)
public class MoveAttackJobTest {
	private GameHarness game;
	private EntityView hero;
	/**
	 * Read when the test object is built, before any test changes the static, so stop can restore
	 * it.
	 */
	private final GAME gameType = LogicGS.gameType;

	@After
	public void stop() {
		LogicGS.gameType = gameType;
		if (game != null) {
			game.stop();
		}
	}

	private void enter(boolean joystick) throws Exception {
		enter(joystick, "MMO");
	}

	/** kate enters the world with the joystick setting on or off, in a game type. */
	private void enter(boolean joystick, String type) throws Exception {
		game = new GameHarness("game_type=" + type);
		// Saved before launch so the scene sees the setting when it builds its controls.
		game.settings().saveSetting("joystick", String.valueOf(joystick));
		game.launch("kate", "pass");
		// Polls until the scene's private hero field is set, keeping it in hero as a side effect;
		// the test fails if this takes over 5 s.
		assertTrue(game.until(() -> (hero = GameHarness.field(game.scene(), "hero")) != null, 5000));
		// A few frames let the controls and layout settle before any input.
		game.frames(3);
	}

	private boolean shown(String name) {
		Playable p = GameHarness.field(game.scene(), name);
		return game.scene().getLayerManager().getUserLayer().getContainedPlayables().contains(p);
	}

	/** A touch from one point to another, lasting ms (y up). */
	private void touch(int x0, int y0, int x1, int y1, long ms) throws InterruptedException {
		// Both events share down time t; the up event's time t + ms is the press length the
		// activity measures.
		long t = SystemClock.uptimeMillis();
		// The helper's y grows upwards while MotionEvent y grows downwards, so it is flipped
		// against HEIGHT.
		game.activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, GameHarness.HEIGHT - y0, 0));
		game.activity.onTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x1, GameHarness.HEIGHT - y1, 0));
		game.frame();
	}

	/**
	 * Counts every map-click packet recorded since the game started, not just recent ones.
	 */
	private long clicks() {
		return game.servers.received.stream().filter(PacketClickedMapPoint.class::isInstance).count();
	}

	@Test
	public void tapOnTheMapWalksThere() throws Exception {
		enter(false);
		assertFalse(shown("upButton"));
		TiledBackground map = GameHarness.field(game.scene(), "tiledBackground");
		V2d offset = map.getOffset();
		// a drag over 60 px or a press of 2 s is no tap
		touch(450, 90, 511, 90, 100);
		touch(450, 90, 450, 90, 2000);
		// Only this touch counts as a tap: it moves exactly 60 px on each axis and is held 1900
		// ms.
		touch(450, 90, 510, 30, 1900);
		V2d tile = game.received(PacketClickedMapPoint.class, 2000).tile;
		// The tile is map pixel over 32; with offset (0, 0) the tap at (450, 90) would give tile
		// (14, 2).
		assertEquals(new V2d((offset.getX() + 450) / 32, (offset.getY() + 90) / 32), tile);
		// the server walks the hero there step by step
		assertTrue(game.until(() -> hero.getMapPosition().equals(tile), 8000));
		// Exactly one click shows the two rejected touches sent nothing.
		assertEquals(1, clicks());
	}

	@Test
	public void fireButtonAttacks() throws Exception {
		enter(false);
		game.tap(GameHarness.<Playable>field(game.scene(), "fireButton"));
		assertNotNull(game.received(PacketAttackHero.class, 2000));
		// The attack must not also be taken as a map click.
		assertEquals(0, clicks());
		// no wolf near kate: the server says so
		assertTrue(game.until(() -> ShadowToast.showedToast("No enemies in range"), 3000));
	}

	@Test
	public void joystickSteersAndFires() throws Exception {
		enter(true);
		assertTrue(shown("upButton"));
		game.tap(GameHarness.<Playable>field(game.scene(), "upButton"));
		// With the joystick on, the up arrow sends a move packet with direction N instead of a map
		// click.
		assertEquals(Direction.N, game.received(PacketMoveHero.class, 2000).direction);
		assertTrue(game.until(() -> hero.getMapPosition().equals(new V2d(70, 77)), 3000));
		// a map tap walks no more
		game.tap(450, 90);
		// The D-pad centre key acts as the fire key.
		game.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertNotNull(game.received(PacketAttackHero.class, 2000));
		// Zero clicks also proves the map tap above sent nothing in joystick mode.
		assertEquals(0, clicks());
		// firing hides the arrows
		assertFalse(shown("upButton"));
	}

	@Test
	public void omegaHeroStaysOnItsTileAfterAStep() throws Exception {
		enter(true, "OMEGA");
		// The sprite's pixel position must match the one derived from its map cell, both before
		// and after the step, so a step leaves no offset behind.
		assertEquals(SpriteModel.toSpriteModelPosition(hero.getMapPosition()), GameHarness.field(hero, "position"));
		game.tap(GameHarness.<Playable>field(game.scene(), "upButton"));
		assertTrue(game.until(() -> hero.getMapPosition().equals(new V2d(70, 77)), 3000));
		assertEquals(SpriteModel.toSpriteModelPosition(hero.getMapPosition()), GameHarness.field(hero, "position"));
	}
}
