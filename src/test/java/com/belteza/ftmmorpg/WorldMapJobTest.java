/*
 * Drives a running client through the world map: a map label pushed while the map is closed must
 * vanish, and a tap on the minimap opens the map among the user's playables. Opening the map sends
 * a friends request, and the answer plus a later server packet add text labels whose order,
 * positions and colours are checked. A final tap closes the map. The session from ScreenSteps must
 * be started first, because find, field, said and user all read it.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.*;

import com.belteza.mmo.network.MMONetwork.PacketShowOnTheMap;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.ui.TextLabel;
import com.solsadex.game.util.V2d;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/** The minimap opens the world map with the current map framed and the friends' labels. */
public class WorldMapJobTest extends ScreenSteps {

	/**
	 * Keeps the container order of the labels, which the positional asserts below index into.
	 */
	private static List<TextLabel> labels(Playable map) {
		return map.getContainedPlayables().stream().filter(p -> p instanceof TextLabel).map(p -> (TextLabel) p).collect(Collectors.toList());
	}

	@Test
	public void showsFriendsOnTheWorldMapAndATapClosesIt() throws Exception {
		start("kate", "pass");
		// a label while the map is closed is dropped
		game.servers.push(new PacketShowOnTheMap("1.0", 0, "Early"));
		// Runs frames for 800 ms with a condition that never holds, only to give the early packet
		// time to be handled while no map exists.
		game.until(() -> false, 800);
		game.tap(this.<Playable>field("miniMap"));
		Playable map = find(user().getContainedPlayables(), "worldmap#0");
		// The map sprite asks for 480 by 480; a cell is a seventh of that, 480 / 7 = 68 rounded
		// down, which gives the -68 below.
		assertEquals(new V2d(480), map.getSpriteModel().getRequestedSize());
		// map 0.0 is framed in its cell (a seventh of the map, the first column one cell left)
		assertEquals(new V2d(-68, 0), find(map.getContainedPlayables(), "map_border#1").getSpriteModel().getPosition());
		assertTrue(said("/friends"));
		// the stand-in answers with Ruby on 0.0 and Max on 1.0; a second label on 0.0 is moved up
		assertTrue(game.until(() -> labels(map).size() == 2, 3000));
		game.servers.push(new PacketShowOnTheMap("0.0", 1, "Cave"));
		assertTrue(game.until(() -> labels(map).size() == 3, 3000));
		List<TextLabel> l = labels(map);
		assertEquals("Ruby Max Cave", l.stream().map(TextLabel::getText).collect(Collectors.joining(" ")));
		// The second label sits at the origin, one 68-pixel cell right of the framed map at -68.
		assertEquals(new V2d(0, 0), l.get(1).getSpriteModel().getPosition());
		// The third label shares the first label's map, so it keeps x = -68 and is offset by 17 on
		// y.
		assertEquals(new V2d(-68, 17), l.get(2).getSpriteModel().getPosition());
		// an underground map's label is white on black
		assertEquals(-1, l.get(2).getColor());
		assertEquals(-16777216, l.get(0).getColor());
		// The tap must close the map and bring the layer manager back to drawing every layer.
		game.tap(400, 240);
		assertNull(find(user().getContainedPlayables(), "worldmap#0"));
		assertFalse(game.scene().getLayerManager().isShowOnlyUserLayer());
	}
}
