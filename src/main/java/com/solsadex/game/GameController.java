/*
 * Plain mutable holder for the current scene and its level name; both are null until set, and
 * nothing here keeps the two consistent with each other.
 */
package com.solsadex.game;

import com.solsadex.game.model.Playable;

/**
 * Holds the scene being played and the name of its level (map).
 */
public class GameController {
	private Playable scene;
	private String currentLevelName;

	public Playable getScene() {
		return scene;
	}

	public void setScene(Playable scene) {
		this.scene = scene;
	}

	public String getCurrentLevelName() {
		return currentLevelName;
	}

	public void setCurrentLevelName(String currentLevelName) {
		this.currentLevelName = currentLevelName;
	}
}
