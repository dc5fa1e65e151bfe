/*
 * The kind of text input to show: free text or numbers.
 */
package com.solsadex.game;

public enum TextInputType {
	TEXT, NUMBER
}
