/*
 * Callback for the end of a conversation, with whether it was finished.
 */
package com.pelnonor.commons;

public interface ConversationListener {
	/**
	 * @param finished true when OK was pressed on the last sentence, false when cancelled
	 */
	void onConversationEnd(boolean finished);
}
