package com.solsadex.game.model.ui;

/**
 * Called when a button is tapped.
 */
public interface OnClickListener {
	/** @return true when the tap is consumed; false lets it go on to what lies beneath */
	boolean onClick();
}
