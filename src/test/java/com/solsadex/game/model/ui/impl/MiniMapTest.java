/*
 * Follows one entity on a 96 px minimap of map 0.0: the entity's dot, the frame for the visible
 * screen area, and their removal.
 */
package com.solsadex.game.model.ui.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsadex.game.EntityView;
import com.solsadex.game.GameContext;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.entities.NotImplementedEntityView;
import com.solsadex.game.util.V2d;

import org.junit.Test;

public class MiniMapTest {

	@Test
	public void dotsFollowEntitiesAndTheVisibleAreaFrameStaysInside() {
		GameContext ctx = new GameContext(null, null, null, null, null, null, null, null);
		MiniMap miniMap = new MiniMap(ctx);
		miniMap.setSize(new V2d(96));
		miniMap.init(new V2d(96), "0.0", false);
		miniMap.setScreenSize(new V2d(960, 640)); // 30 x 20 px on the minimap
		EntityView hero = new NotImplementedEntityView(ctx);
		hero.init(new V2d(80, 80));
		miniMap.onEntityCreated(hero, 0);
		Playable dot = miniMap.getContainedPlayables().get(0);
		Playable frame = miniMap.getContainedPlayables().get(1);
		// Positions are taken from the minimap's centre: cell 80 minus half of 96 gives 32.
		assertEquals(new V2d(32, 32), dot.getSpriteModel().getPosition());
		assertEquals(new V2d(30, 20), frame.getSpriteModel().getRequestedSize());

		hero.init(new V2d(95, 1));
		miniMap.onEntityPositionChanged(hero);
		miniMap.update(0);
		// The dot follows exactly, even at the edge: 95 - 48 = 47 and 1 - 48 = -47.
		assertEquals(new V2d(47, -47), dot.getSpriteModel().getPosition());
		// The 30 x 20 frame is pushed back inside, so its centre x stops at 48 - 15 = 33 and its y
		// at -48 + 10 = -38.
		assertEquals(new V2d(33, -38), frame.getSpriteModel().getPosition());

		miniMap.onEntityRemoved(hero);
		assertTrue(miniMap.getContainedPlayables().isEmpty());
	}
}
