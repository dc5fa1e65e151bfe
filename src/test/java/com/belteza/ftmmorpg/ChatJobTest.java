/*
 * Drives a whole game through GameHarness and the stub servers: it opens the chat dialog, types
 * text, pushes chat packets from the server side and reads the TextLabels in the chat layer. Line
 * expiry is forced by moving the manager's lastRemovedChatTime back through reflection and running
 * the task executor with a clock 30 s ahead.
 */
package com.belteza.ftmmorpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belteza.mmo.network.MMONetwork.PacketChatMsg;
import com.belteza.mmo.network.MMONetwork.PacketChatMsgColored;
import com.solsadex.game.ChatManager;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.ui.TextLabel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The chat button's text goes out (not when empty); received lines show and expire. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {
	private GameHarness game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	/**
	 * Chat-layer children in list order, oldest line first; every child is assumed to be a
	 * TextLabel.
	 */
	private List<TextLabel> lines() {
		List<TextLabel> lines = new ArrayList<>();
		for (Playable p : game.scene().getLayerManager().getChatLayer().getContainedPlayables()) {
			lines.add((TextLabel) p);
		}
		return lines;
	}

	@Test
	public void chatGoesOutAndLinesShowThenExpire() throws Exception {
		game = GameHarness.start("kate", "pass");
		game.waitForHero(5000);
		Playable chat = GameHarness.field(game.scene(), "chatButton");
		game.tap(chat);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		game.typeText("hello all");
		assertEquals("hello all", game.received(PacketChatMsg.class, 2000).msg);
		// the server sends it back to everyone near
		assertTrue(game.until(() -> lines().get(0).getText().equals("kate: hello all"), 3000));
		game.tap(chat);
		// An empty entry sends nothing, which the count of one PacketChatMsg below confirms.
		game.typeText("");
		game.servers.push(new PacketChatMsgColored("[ABC] Ruby", "clan hi", 0xff8eb856));
		assertTrue(game.until(() -> lines().get(1).getText().equals("[ABC] Ruby: clan hi"), 3000));
		assertEquals(0xff8eb856, lines().get(1).getColor());
		assertEquals(1, game.servers.received.stream().filter(PacketChatMsg.class::isInstance).count());
		// a long line is split to fit the screen; four lines show at most
		String text = "a".repeat(40) + "b".repeat(40);
		game.servers.push(new PacketChatMsg("Ruby", text));
		game.servers.push(new PacketChatMsg("Ruby", "bye"));
		// kate's line has been pushed out: the clan line, the two halves and bye fill the four
		// labels.
		assertTrue(game.until(() -> lines().get(3).getText().equals("Ruby: bye"), 3000));
		assertEquals("[ABC] Ruby: clan hi", lines().get(0).getText());
		// The first six characters of the continuation label are dropped before joining, so they
		// are not part of the message.
		assertEquals("Ruby: " + text, lines().get(1).getText() + lines().get(2).getText().substring(6));
		// 30 s later (and 20 s after the chat began) the oldest line goes
		ChatManager manager = GameHarness.field(game.scene(), "chatManager");
		java.lang.reflect.Field last = ChatManager.class.getDeclaredField("lastRemovedChatTime");
		last.setAccessible(true);
		// Moves the last removal time 20 s back, so that with the executor run 30 s ahead both
		// timing conditions for removal are met.
		last.setLong(manager, last.getLong(manager) - 20000);
		game.ctx().getTaskExecutor().execute(System.currentTimeMillis() + 30000);
		assertEquals("Ruby: bye", lines().get(2).getText());
		// The labels stay in place and their texts shift up; the freed bottom label is left empty.
		assertEquals("", lines().get(3).getText());
	}
}
