/*
 * Registers for focus changes in the constructor and pauses or resumes EffectsManagerImpl as they
 * arrive; release abandons focus so no more changes arrive.
 */
package com.solsadex.android.engine;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks Android for the music stream's audio focus; while another app holds it the game's sounds
 * are paused, and they go on when the focus comes back.
 */
public class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
	private final AudioManager audioManager;
	private final EffectsManagerImpl effectsManager;
	/** true while the pause came from a focus loss, so a gain resumes only that pause */
	private boolean pausedByLoss;

	public AudioFocusHandler(Context context, EffectsManagerImpl effectsManager) {
		this.effectsManager = effectsManager;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only a full gain resumes; other positive changes, such as a transient gain, are ignored,
		// and a gain with no earlier loss leaves any other pause alone.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (pausedByLoss) {
				pausedByLoss = false;
				effectsManager.pause(false);
			}
		} else if (focusChange < 0) {
			// AUDIOFOCUS_LOSS, _LOSS_TRANSIENT and _LOSS_TRANSIENT_CAN_DUCK are negative
			pausedByLoss = true;
			// Every kind of loss pauses, including a duckable one.
			effectsManager.pause(true);
		}
	}

	public void release() {
		audioManager.abandonAudioFocus(this);
	}
}
