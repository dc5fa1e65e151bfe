/*
 * Platform audio and haptics service reached through GameContext; the three playMusic overloads
 * choose between resuming, looping one track and playing a list.
 */
package com.solsadex.game.effects;

import java.util.List;

/**
 * Sound, music and vibration.
 */
public interface EffectsManager {
	void vibrate(int ms);

	void playSound(Sound sound);

	/**
	 * Resumes the current music.
	 */
	void playMusic();

	/**
	 * Loops one track, gamesounds/&lt;name&gt;.mp3.
	 */
	void playMusic(String name);

	/**
	 * Plays the tracks one after another.
	 */
	void playMusic(List<String> soundtracks);

	void setSoundsVolume(float volume);

	void pause(boolean paused);
}
