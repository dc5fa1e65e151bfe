/*
 * Driven by SpriteModel.update: each call turns elapsed time into frame steps, writes the frame
 * offset into the model, and fires the sound and frame-action hooks through reached for every
 * frame it lands on. A lastTime of -1 marks a start or restart, on which the current frame's hooks
 * fire without stepping. Hooks run inside update, so after each one stopped checks whether they
 * replaced this modifier or reset its timing.
 */
package com.solsadex.game.view.model.impl;

import com.solsadex.game.GameContext;
import com.solsadex.game.effects.Sound;
import com.solsadex.game.view.model.Modifier;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.TextureInfo;

/**
 * Steps a sprite through the frames of its texture info, one frame per frame duration. A pass ends
 * after the last frame; a frame action set for frame = length runs then. Looping goes on forever
 * unless a loop count is set; without looping one pass is played and the last frame stays. A
 * finished animation starts again when setLoop, setLoopCount or setFrameDuration is called.
 */
public class AnimationModifier implements Modifier {
	private final GameContext ctx;
	private int frameDuration;
	private boolean loop;
	/** passes to play, 0 = as loop says */
	private int loopCount;
	private int pauseTime;
	private Sound sound;
	private int soundFrame;
	private int actionFrame = -1;
	private Runnable action;

	private long lastTime = -1;
	private int passes;
	private boolean finished;
	private boolean rewind;
	/** the first frame waits for the pause to end before its hooks run */
	private boolean pendingStart;

	public AnimationModifier(GameContext ctx, int frameDuration) {
		this(ctx, frameDuration, true);
	}

	public AnimationModifier(GameContext ctx, int frameDuration, boolean loop) {
		this.ctx = ctx;
		this.frameDuration = frameDuration;
		this.loop = loop;
	}

	/** Looping animation playing sound whenever frame soundFrame shows. */
	public AnimationModifier(GameContext ctx, int frameDuration, Sound sound, int soundFrame) {
		this(ctx, frameDuration, true);
		this.sound = sound;
		this.soundFrame = soundFrame;
	}

	/** Restarts the timing; the current frame counts as just shown. */
	public void setFrameDuration(int frameDuration) {
		this.frameDuration = frameDuration;
		lastTime = -1;
		restart();
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
		restart();
	}

	/** Plays this many passes, looping or not, then finishes. */
	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
		passes = 0;
		restart();
	}

	/** Wait in ms after each pass, showing the first frame; its sound and action come after the wait. 0 or less for none. */
	public void setPauseTime(int pauseTime) {
		this.pauseTime = pauseTime;
	}

	/** Runs action whenever frame (offset in the texture info; length = end of a pass) is reached; -1 clears. */
	public void setFrameAction(int frame, Runnable action) {
		this.actionFrame = frame;
		this.action = action;
	}

	/** Sound played at the start of every pass; null for none. */
	public void setSound(Sound sound) {
		this.sound = sound;
		this.soundFrame = 0;
	}

	/**
	 * Only a finished animation resets; a running one keeps its frame and timing, except that
	 * setLoopCount clears passes itself.
	 */
	private void restart() {
		if (finished) {
			finished = false;
			passes = 0;
			rewind = true;
			lastTime = -1;
		}
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void update(SpriteModel model, long now) {
		if (finished || model.getTextureInfo() == null) {
			return;
		}
		if (rewind) {
			rewind = false;
			model.setTextureNumber(0);
		}
		if (lastTime < 0) {
			lastTime = now;
			pendingStart = false;
			reached(frame(model));
			return;
		}
		// A duration of 0 or less counts as 1 ms, so lastTime still advances.
		int step = Math.max(1, frameDuration);
		// after a long stall at most one pass is played at once; the end of a pass is never skipped
		for (int i = 0;; i++) {
			// After a pause lastTime lies ahead of now, so frame 0's hooks wait until the time
			// catches up.
			if (pendingStart && now >= lastTime) {
				pendingStart = false;
				reached(0);
				if (stopped(model)) {
					return;
				}
			}
			TextureInfo info = model.getTextureInfo();
			// i > length caps one call at length + 1 steps, one full pass.
			if (i > info.getLength() || now - lastTime < step) {
				break;
			}
			lastTime += step;
			int frame = frame(model);
			if (frame + 1 < info.getLength()) {
				model.setTextureNumber(frame + 1);
				reached(frame + 1);
			} else {
				passes++;
				reached(info.getLength());
				if (stopped(model)) {
					return;
				}
				// With loop and loopCount 0 it never finishes; without loop, loopCount 0 finishes
				// after one pass; any positive loopCount finishes after that many passes.
				if ((!loop || loopCount > 0) && passes >= Math.max(1, loopCount)) {
					finished = true;
					return;
				}
				model.setTextureNumber(0);
				if (pauseTime > 0) {
					// lastTime moves past now, so the break test sees negative elapsed time until
					// the pause is over.
					lastTime += pauseTime;
					pendingStart = true;
				} else {
					reached(0);
				}
			}
			if (stopped(model)) {
				return;
			}
		}
		// Still a step behind after the cap: the missed time is dropped instead of being played on
		// later calls.
		if (now - lastTime >= step) {
			lastTime = now;
		}
	}

	private static int frame(SpriteModel model) {
		// Offset from the first frame of the texture info; getTextureNumber maps an offset past
		// the end to the first frame, which gives 0 here.
		return model.getTextureNumber() - model.getTextureInfo().getPosition();
	}

	/** True when a frame action replaced this modifier or restarted its timing. */
	private boolean stopped(SpriteModel model) {
		return model.getAnimationModifier() != this || lastTime < 0;
	}

	private void reached(int frame) {
		// With the default soundFrame of 0, the sound also plays on the very first update.
		if (sound != null && frame == soundFrame) {
			ctx.getEffectsManager().playSound(sound);
		}
		if (action != null && frame == actionFrame) {
			action.run();
		}
	}
}
