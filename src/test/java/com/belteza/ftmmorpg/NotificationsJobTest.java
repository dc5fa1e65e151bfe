/*
 * Pushes notification packets from the fake server and reads the results back: toasts, the scene
 * level, the hero's life, and the notify button's count label. The label is read through texts, so
 * a count n appears as "n | ".
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.*;

import com.belteza.mmo.network.MMONetwork.*;
import com.solsadex.game.EntityView;
import com.solsadex.game.model.Playable;
import com.solsadex.game.view.model.SpriteModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Server notifications, level up, and the message-count button that fetches the messages. */
public class NotificationsJobTest extends ScreenSteps {

	private boolean notifyShown() {
		// The button counts as shown only while it is in the user layer, not just while it exists.
		return user().getContainedPlayables().contains(this.<Playable>field("notifyButton"));
	}

	private String count() {
		return texts(this.<Playable>field("notifyButton").getContainedPlayables());
	}

	@Test
	public void notificationsLevelUpAndMessages() throws Exception {
		start("kate", "pass");
		// a known key is shown in the device language, other text as it is
		game.servers.push(new PacketNotification("GAIN_XP"));
		game.servers.push(new PacketNotification("The gates close at dusk"));
		assertTrue(game.until(() -> ShadowToast.showedToast("Experience gained") && ShadowToast.showedToast("The gates close at dusk"), 3000));
		EntityView hero = field("hero");
		hero.changeLife(3);
		game.servers.push(new PacketHeroNextLevel(5));
		assertTrue(game.until(() -> ShadowToast.showedToast("Level up!"), 3000));
		assertEquals(5, game.scene().getLevel());
		assertEquals(7, hero.getLife());
		// two messages wait: the button shows the count; its tap fetches them into the chat
		assertTrue(notifyShown());
		assertEquals("2 | ", count());
		// the count's one-line text is drawn centred on its place inside the button, not hung below it
		Playable button = field("notifyButton");
		SpriteModel label = button.getContainedPlayables().get(0).getSpriteModel();
		float[] quad = game.gpu.quads.get(label.getTexture().getPrivateData());
		// The label's y inside the button, plus the button's own y, must equal the mean of quad[1]
		// and quad[5] of its drawn quad, to within half a pixel.
		assertEquals(button.getSpriteModel().getPosition().getY() + label.getPosition().getY(), (quad[1] + quad[5]) / 2, 0.5);
		game.tap(button);
		assertFalse(notifyShown());
		// Waits for the fetch request; its contents are not checked.
		game.received(PacketMessageNotification.class, 3000);
		assertTrue(game.until(() -> texts(game.scene().getLayerManager().getChatLayer().getContainedPlayables())
				.contains("Max: Meet me in the caves."), 3000));
	}

	@Test
	public void messageCountWaitsForTheOpenWindowAndZeroHides() throws Exception {
		start("kate", "pass");
		// Opens the friends window so the counts below arrive while a window is open.
		game.tap(this.<Playable>field("friendsButton"));
		game.servers.push(new PacketMessageNotification(0));
		game.servers.push(new PacketMessageNotification(3));
		// Counts 0 then 3 leave the label at "3 | ", but the button stays out of the user layer
		// until back closes the window.
		assertTrue(game.until(() -> count().equals("3 | "), 3000));
		assertFalse(notifyShown());
		game.back();
		assertTrue(notifyShown());
		game.servers.push(new PacketMessageNotification(0));
		// A zero count while no window is open removes the button again.
		assertTrue(game.until(() -> !notifyShown(), 3000));
	}
}
