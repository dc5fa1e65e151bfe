/*
 * Checks a Conversation built from two sentences, the second one the player's own. Taps on OK step
 * through the lines on one label, and the last OK ends the conversation as finished; the other
 * button ends it unfinished. Both paths report once to the listener and leave the user layer
 * empty.
 */
package com.pelnonor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnonor.logic.Sentence;
import com.solsadex.game.TestContext;
import com.solsadex.game.model.Playable;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.TextLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	private final TestContext t = new TestContext();
	/**
	 * Records each end callback, so tests can check how often it fired and with what value.
	 */
	private final List<Boolean> ends = new ArrayList<Boolean>();
	private final ConversationListener listener = new ConversationListener() {
		public void onConversationEnd(boolean finished) {
			ends.add(finished);
		}
	};

	private Conversation talk() {
		return new Conversation(t.ctx, new ArrayList<Sentence>(Arrays.asList(
				new Sentence(false, "Welcome, stranger."), new Sentence(true, "Hello."))), listener);
	}

	/**
	 * Returns the first user-layer playable of the type other than not; the cancel test uses it to
	 * find the button that is not OK.
	 */
	private <T> T find(Class<T> type, Playable not) {
		for (Playable p : t.layers.getUserLayer().getContainedPlayables())
			if (type.isInstance(p) && p != not) return type.cast(p);
		return null;
	}

	@Test
	public void okStepsThroughTheSentencesAndFinishes() {
		Conversation c = talk();
		TextLabel text = find(TextLabel.class, null);
		assertEquals("Welcome, stranger.", text.getText());
		// A real tap on the OK position moves to the second sentence.
		assertTrue(t.tap(c.getButtonOk().getSpriteModel().getPosition()));
		assertEquals("Hello.", text.getText());
		assertEquals(0xff8eb856, text.getColor()); // the player's own line
		assertEquals(Arrays.<Boolean>asList(), ends);
		// Clicking OK on the last sentence ends the conversation as finished.
		c.getButtonOk().click();
		assertEquals(Arrays.asList(true), ends);
		assertTrue(c.isClosed());
		assertTrue(t.layers.getUserLayer().getContainedPlayables().isEmpty());
	}

	@Test
	public void cancelEndsUnfinished() {
		Conversation c = talk();
		assertTrue(t.tap(find(Button.class, c.getButtonOk()).getSpriteModel().getPosition()));
		assertEquals(Arrays.asList(false), ends);
		assertTrue(c.isClosed() && t.layers.getUserLayer().getContainedPlayables().isEmpty());
	}
}
