/*
 * Receives the text the player entered in the platform's text input.
 */
package com.solsadex.game;

public interface TextInputListener {
	void onTextEntered(String text);
}
