/*
 * Opens the chat, types the skins command and checks the picker built from the reply; skins()
 * finds its entries as user-layer playables drawn with item_frame#0.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.*;

import com.belteza.mmo.network.MMONetwork.PacketChangeTextureV2;
import com.solsadex.game.model.Playable;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/** The skin picker of PacketAvailableSkins (asked for with "/skins"); a pick sends "/morph id". */
public class SkinsJobTest extends ScreenSteps {

	private List<Playable> skins() {
		return user().getContainedPlayables().stream().filter(p -> texture(p).equals("item_frame#0")).collect(Collectors.toList());
	}

	@Test
	public void picksASkin() throws Exception {
		start("kate", "pass");
		game.tap(this.<Playable>field("chatButton"));
		game.typeText("/skins");
		assertTrue(game.until(() -> skins().size() == 2, 3000));
		assertTrue(shown().contains("Choose a skin | "));
		// skins 310 and 311 (the archer) side by side, each drawn standing
		assertEquals(skins().get(0).getSpriteModel().getPosition().getX() + 68, skins().get(1).getSpriteModel().getPosition().getX());
		// An entry's first child is the unit figure, drawn from the standing animation pack.
		assertTrue(texture(skins().get(1).getContainedPlayables().get(0)).startsWith("units/archer/stop#"));
		game.tap(skins().get(1));
		assertTrue(said("/morph 311"));
		// Waits for the server's texture change before checking that the picker closed.
		game.received(PacketChangeTextureV2.class, 3000);
		// the pick closes the picker, and a new layout does not bring it back
		assertTrue(skins().isEmpty());
		assertFalse(game.scene().getLayerManager().isShowOnlyUserLayer());
		// Forces a portrait relayout; the picker must not be rebuilt.
		game.activity.getRenderer().onSurfaceChanged(game.gpu.gl, 480, 800);
		game.frames(3);
		assertTrue(skins().isEmpty());
	}
}
