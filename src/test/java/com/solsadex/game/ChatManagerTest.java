/*
 * Checks ChatManager against the TestContext's chat layer, which lines() reads as the label texts
 * in order, blank labels included: how long messages split into lines and how lines leave over
 * time through the task queue.
 */
package com.solsadex.game;

import static org.junit.Assert.assertEquals;

import com.pelnonor.commons.Gravepack;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.ui.TextLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {
	private final TestContext t = new TestContext();

	private List<String> lines() {
		List<String> lines = new ArrayList<String>();
		for (Playable p : t.layers.getChatLayer().getContainedPlayables()) lines.add(((TextLabel) p).getText());
		return lines;
	}

	private ChatManager chat() {
		ChatManager chat = new ChatManager(t.ctx, new Gravepack(t.ctx, null, null) {
			protected void addItemToBackpack(int itemId) {}
		});
		chat.setScreenSize(t.layers.getScreenSize());
		return chat;
	}

	@Test
	public void longLinesSplitAndANameWithNoRoomKeepsItsLine() {
		ChatManager chat = chat();
		// With the 800 px screen and 68 px icons, 800 / 68 = 11, and 11 times 5 is 55 characters a
		// line, prefix included, so 'bob: ' plus 50 x's fills one line and 5 x's go on to a
		// second.
		int chop = t.layers.getScreenSize().getX() / UIHelper.getIconSize().getX() * 5;
		chat.addMessage("bob", "x".repeat(chop), -1);
		// A 53-character name plus ': hi' is 57 characters, over the 55, yet that line is kept
		// whole.
		String name = "n".repeat(chop - 2);
		chat.addMessage(name, "hi", -1);
		assertEquals(Arrays.asList("bob: " + "x".repeat(chop - 5), "bob: xxxxx", name + ": hi", ""), lines());
	}

	@Test
	public void linesExpireOneAtATimeAfterTheirTime() throws Exception {
		ChatManager chat = chat();
		long t0 = System.currentTimeMillis();
		chat.addMessage("bob", "hi", -1);
		chat.addMessage("ann", "yo", -1);
		t.tasks.execute(t0 + 29999);
		assertEquals(Arrays.asList("bob: hi", "ann: yo", "", ""), lines());
		// due, but the chat began less than 20 s ago: both ticks come back 15 s later
		t.tasks.execute(t0 + 31000);
		assertEquals(Arrays.asList("bob: hi", "ann: yo", "", ""), lines());
		// lastRemovedChatTime is private, so reflection moves it 20 s back to make the chat look
		// older without waiting.
		Field last = ChatManager.class.getDeclaredField("lastRemovedChatTime");
		last.setAccessible(true);
		last.setLong(chat, last.getLong(chat) - 20000); // as if the chat began 20 s ago
		t.tasks.execute(t0 + 50000);
		assertEquals(Arrays.asList("ann: yo", "", "", ""), lines()); // the oldest goes, the other waits
	}
}
