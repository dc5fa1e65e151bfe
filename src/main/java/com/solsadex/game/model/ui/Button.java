/*
 * Handles type 0 taps for an Icon. It tests the tap point against the sprite's rectangle centred
 * on its position, using map pixels when the sprite is shiftable and screen pixels otherwise, and
 * runs the listener on a hit. A consumed hit plays the click sound and stops propagation, while a
 * hit the listener declines returns false at once. Misses and other events go on to the children
 * through Playable.onEvent.
 */
package com.solsadex.game.model.ui;

import com.solsadex.game.GameContext;
import com.solsadex.game.effects.Sound;
import com.solsadex.game.effects.StandardSoundDefinitions;
import com.solsadex.game.event.Event;
import com.solsadex.game.event.UIEvent;
import com.solsadex.game.util.Calculator;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextureInfo;

/**
 * An icon that calls its listener when tapped (event type 0 inside its drawn rectangle; the map
 * position for a shiftable button). A tap the listener consumes plays the click sound.
 */
public class Button extends Icon {
	private OnClickListener onClickListener;
	private Sound clickSound = StandardSoundDefinitions.CLICK;

	/** A button fixed on the screen, at (0,0) until placed. */
	public Button(GameContext ctx, TextureInfo textureInfo) {
		this(ctx, textureInfo, V2d.V0, false);
	}

	/** @param shiftable lies on the map and moves with it */
	public Button(GameContext ctx, TextureInfo textureInfo, V2d position, boolean shiftable) {
		super(ctx, textureInfo, position, shiftable);
	}

	@Override
	public boolean onEvent(Event event) {
		// Without a listener, even a hit falls through to the children.
		if (event.getEventType() == 0 && onClickListener != null) {
			UIEvent e = (UIEvent) event;
			if (Calculator.contains(spriteModel.getPosition(), spriteModel.getRequestedSize(),
					spriteModel.isShiftable() ? e.getShiftedPosition() : e.getPosition())) {
				if (onClickListener.onClick()) {
					if (clickSound != null) {
						ctx.getEffectsManager().playSound(clickSound);
					}
					return true;
				}
				// A hit the listener declines is not offered to this button's children either.
				return false;
			}
		}
		return super.onEvent(event);
	}

	/** Runs the listener as if tapped, without the sound. */
	public void click() {
		// Does nothing while no listener is set.
		if (onClickListener != null) {
			onClickListener.onClick();
		}
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/** null: silent */
	public void setClickSound(Sound clickSound) {
		this.clickSound = clickSound;
	}

	/** Drawn size, which is also the tap area. */
	public void setSize(V2d size) {
		spriteModel.setRequestedSize(size);
	}

	public void setTextureInfo(TextureInfo textureInfo) {
		spriteModel.setTextureInfo(textureInfo);
	}
}
