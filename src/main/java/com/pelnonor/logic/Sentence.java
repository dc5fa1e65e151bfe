/*
 * Conversation line holding whether the player speaks it and its text; the empty constructor
 * leaves my false and text null.
 */
package com.pelnonor.logic;

/**
 * One line of a conversation; sent by the server inside PacketConversation.
 */
public class Sentence {
	private boolean my;
	private String text;

	/**
	 * For Kryo.
	 */
	public Sentence() {
	}

	/**
	 * @param isMy true for the player's own line
	 */
	public Sentence(boolean isMy, String text) {
		this.my = isMy;
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public boolean isMy() {
		return my;
	}
}
