/*
 * The engine's built-in sound effects, each constant giving its file name through getName; click
 * is the only one.
 */
package com.solsadex.game.effects;

/**
 * Sounds the engine's own UI uses.
 */
public enum StandardSoundDefinitions implements Sound {
	CLICK("click");

	private final String name;

	private StandardSoundDefinitions(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
