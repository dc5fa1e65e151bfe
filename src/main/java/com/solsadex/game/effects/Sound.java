/*
 * Names a sound effect for EffectsManager.playSound to play.
 */
package com.solsadex.game.effects;

/**
 * A sound effect, the file gamesounds/&lt;getName()&gt;.mp3.
 */
public interface Sound {
	String getName();
}
