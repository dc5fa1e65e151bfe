/*
 * Drives a running game through the harness to check NPC conversations and the quest log. Each
 * test starts a session, waits for the scene, taps sprites at their screen positions and pushes
 * server packets, then reads private scene fields by reflection to check the shown text and
 * layers. Conversation text is read only while the scene reports talking. Packet counts are taken
 * after a fixed run of frames so that asynchronous sends have time to arrive. The @After hook
 * stops whichever session the test started, so each test owns exactly one harness.
 */
package com.belteza.ftmmorpg;

import static com.belteza.ftmmorpg.GameHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belteza.mmo.network.MMONetwork.*;
import com.pelnonor.commons.Conversation;
import com.pelnonor.logic.Sentence;
import com.solsadex.game.EntityView;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.TiledBackground;
import com.solsadex.game.model.ui.TextLabel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** Conversations with an NPC, the quest log. */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobTest {
	/**
	 * Set by each test; it stays null if a test fails before the harness starts, which the guard
	 * in stop() allows for.
	 */
	private GameHarness game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	/**
	 * Reads the scene's private conversation field by reflection; its contents only matter while
	 * the scene is talking.
	 */
	private Conversation talk() {
		return field(game.scene(), "conversation");
	}

	/** The open conversation's text on one line, or null. */
	private String text() {
		// Newlines become spaces so an expected sentence matches wherever the label wrapped it.
		return game.scene().isTalking() ? GameHarness.<TextLabel>field(talk(), "text").getText().replace('\n', ' ') : null;
	}

	/**
	 * A field counts as shown only when that exact object is in the user layer, so a UI item that
	 * was removed or replaced reads as hidden.
	 */
	private boolean shown(String name) {
		return game.scene().getLayerManager().getUserLayer().getContainedPlayables().contains(field(game.scene(), name));
	}

	/** How many packets of that type the servers got, after a few frames. */
	private long sent(Class<?> type) throws InterruptedException {
		// Fifteen frames run first so packets queued by the client reach the test servers; the
		// count covers the whole session, not just the packets since the last call.
		game.frames(15);
		return game.servers.received.stream().filter(type::isInstance).count();
	}

	private EntityView elder() {
		// Linear search of the scene's entity map for id 200; null means the NPC has not arrived
		// yet, which the tests poll for.
		for (EntityView e : GameHarness.<Map<Integer, EntityView>>field(game.scene(), "entities").values())
			if (GameHarness.<Integer>field(e, "id") == 200) return e;
		return null;
	}

	/** Taps the NPC 200 where the screen shows it. */
	private void tapElder() throws InterruptedException {
		EntityView elder = elder();
		TiledBackground map = field(game.scene(), "tiledBackground");
		// Taps are in screen coordinates, so the map's scroll offset is subtracted from the
		// sprite's world position; the raw position would miss once the map scrolls.
		game.tap(elder.getSpriteModel().getPosition().getX() - map.getOffset().getX(), elder.getSpriteModel().getPosition().getY() - map.getOffset().getY());
	}

	@Test
	public void talksWithTheElder() throws Exception {
		game = GameHarness.start("tom", "secret");
		assertTrue(game.until(() -> elder() != null, 5000));
		tapElder();
		assertTrue(game.until(() -> game.scene().isTalking(), 3000));
		assertEquals("Welcome, stranger. Wolves came down from the hills.", text());
		// while talking, the buttons and another conversation wait
		game.tap(GameHarness.<Playable>field(game.scene(), "backpackButton"));
		game.servers.push(new PacketConversation(new ArrayList<Sentence>(Arrays.asList(new Sentence(false, "Other")))));
		// sent() also runs frames, which gives the backpack tap made during the talk time to
		// produce a packet if it were not held back.
		assertEquals(0, sent(PacketOpenBackpack.class));
		// The pushed second conversation must not replace the open one.
		assertEquals("Welcome, stranger. Wolves came down from the hills.", text());

		// Each OK advances one sentence; the OK on the last sentence closes the conversation.
		game.tap(talk().getButtonOk());
		assertEquals("How can I help?", text());
		game.tap(talk().getButtonOk());
		assertEquals("Kill a wolf east of the village and come back.", text());
		game.tap(talk().getButtonOk());
		assertFalse(game.scene().isTalking());
		// Finishing by OK reports to the server, and the quest button appears only after the
		// server replies.
		assertTrue(game.received(PacketConversationFinished.class, 3000) != null);
		assertTrue(game.until(() -> shown("questButton"), 3000)); // the server gave the quest

		tapElder();
		assertTrue(game.until(() -> game.scene().isTalking(), 3000));
		// Cancelling a second talk sends a different packet, and no text label may be left in the
		// user layer.
		game.tap(GameHarness.<Playable>field(talk(), "buttonCancel"));
		assertFalse(game.scene().isTalking());
		assertTrue(game.received(PacketConversationCancelled.class, 3000) != null);
		assertTrue(game.scene().getLayerManager().getUserLayer().getContainedPlayables().stream().noneMatch(p -> p instanceof TextLabel));
	}

	@Test
	public void questLog() throws Exception {
		game = GameHarness.start("kate", "pass");
		game.waitForHero(5000);
		// No quest entries yet, so the button stays hidden until the server adds one.
		assertFalse(shown("questButton"));
		game.servers.push(new PacketAddQuestLog(1, "Kill a wolf."));
		assertTrue(game.until(() -> shown("questButton"), 3000));
		game.tap(GameHarness.<Playable>field(game.scene(), "questButton"));
		assertEquals("Kill a wolf.", text());
		assertFalse(game.scene().getLayerManager().getUserLayer().getContainedPlayables().contains(talk().getButtonOk())); // one entry: no OK
		game.tap(GameHarness.<Playable>field(talk(), "buttonCancel"));
		assertFalse(game.scene().isTalking());

		game.servers.push(new PacketAddQuestLog(2, "Bring the letter."));
		// The test waits on the log size rather than on the button, because the button is already
		// shown after the first entry.
		assertTrue(game.until(() -> game.scene().getQuestLog().size() == 2, 3000));
		game.tap(GameHarness.<Playable>field(game.scene(), "questButton"));
		assertEquals("Kill a wolf.", text());
		// With two entries the log pages like a conversation, one entry per OK.
		game.tap(talk().getButtonOk());
		assertEquals("Bring the letter.", text());
		game.tap(talk().getButtonOk());
		assertFalse(game.scene().isTalking());
		// Paging the quest log stays on the client, so neither finish nor cancel packets may be
		// sent; each sent() call runs another 15 frames.
		assertEquals(0, sent(PacketConversationFinished.class) + sent(PacketConversationCancelled.class));

		game.servers.push(new PacketRemoveQuestLog(1));
		game.servers.push(new PacketRemoveQuestLog(2));
		// The button hides only after both entries are removed.
		assertTrue(game.until(() -> !shown("questButton"), 3000));
	}
}
