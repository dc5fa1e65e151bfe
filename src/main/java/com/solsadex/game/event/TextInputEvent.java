/*
 * Event of type 23 that pairs the typed text with the TextInputListener that requested it, so both
 * travel together to whoever handles the event.
 */
package com.solsadex.game.event;

import com.solsadex.game.TextInputListener;

/**
 * Text typed by the user (type 23), for the listener that asked for it.
 */
public class TextInputEvent extends Event {
	private final String text;
	private final TextInputListener listener;

	public TextInputEvent(String text, TextInputListener listener) {
		super(23);
		this.text = text;
		this.listener = listener;
	}

	public String getText() {
		return text;
	}

	public TextInputListener getListener() {
		return listener;
	}
}
