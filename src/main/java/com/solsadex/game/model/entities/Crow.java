/*
 * Animated crow sprite that flies toward a given point with a sound, and removes itself from the
 * foreground layer when it receives event type 11; all other events go to the parent handler.
 */
package com.solsadex.game.model.entities;

import com.pelnonor.commons.SoundDefinitions;
import com.solsadex.game.GameContext;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.event.Event;
import com.solsadex.game.model.Playable;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.model.impl.AnimationModifier;
import com.solsadex.game.view.model.impl.PositionModifier;
import com.solsadex.game.view.texture.TextureInfo;

public class Crow extends Playable
{

	public Crow(GameContext ctx, V2d position) {
		super(ctx);
		// A texture run of 16 frames starting at frame 0, advanced by an AnimationModifier built
		// with 100.
		spriteModel = new SpriteModel(new TextureInfo(SpecificPack.CROW, 0, 16), position);
		spriteModel.setAnimateModifier(new AnimationModifier(ctx, 100));
	}

	public void fly(V2d place) {
		spriteModel.setPositionModifier(new PositionModifier(ctx, place, 10, this));
		ctx.getEffectsManager().playSound(SoundDefinitions.CROW);
	}

	@Override
	public boolean onEvent(Event event) {
		if (event.getEventType() == 11) {
			// remove crow from the screen
			ctx.getLayerManager().getForegroundLayer().remove(this);
			// Only type 11 is consumed here; returning true reports it as handled.
			return true;
		}
		return super.onEvent(event);
	}
}
