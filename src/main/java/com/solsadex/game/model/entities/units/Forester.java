/*
 * NPC built from two layers: an animated tree sprite and a 12-frame forester icon offset to (-50,
 * -30) that carries the CHOP sound. The tree comes from the "tree" animation, or falls back to
 * frame 0 of RpgPack.NULL when that animation is missing. Whenever quest readiness is set, the
 * quest icon is moved next to the forester icon.
 */
package com.solsadex.game.model.entities.units;

import com.pelnonor.commons.RpgPack;
import com.pelnonor.commons.SoundDefinitions;
import com.solsadex.game.Animation;
import com.solsadex.game.GameContext;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.TexturePack;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.model.impl.AnimationModifier;
import com.solsadex.game.view.texture.TextureInfo;

public class Forester extends Npc {

	public Forester(GameContext ctx) {
		super(ctx);
	}
	
	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public void init(V2d pos) {
		position = SpriteModel.toSpriteModelPosition(pos);
		Animation animation = entityViewListener.getAnimationsManager()
				.getAnimation("tree");

		// The fallback branch still creates a spriteModel, so the shift and the icon below work in
		// both cases.
		if (animation != null) {
			TexturePack textPack = TexturePack.getTexture(
					"animations/" + animation.getName(), animation.getSize());
			spriteModel = new SpriteModel(new TextureInfo(textPack,
					0, animation.getLength()), position);
			spriteModel.setAnimateModifier(new AnimationModifier(ctx,
					animation.getFrameLength()));
		} else {
			spriteModel = new SpriteModel(new TextureInfo(RpgPack.NULL, 0), position);
		}

		// This runs for both branches, after the sprite exists.
		spriteModel.getPosition().add(64);

		Icon forester = new Icon(ctx, new TextureInfo(SpecificPack.FORESTER,
				0, 12), new V2d(-50, -30));
		// The forester icon animates with a frame length of 140, and the CHOP sound is attached to
		// its modifier.
		forester.getSpriteModel().setAnimateModifier(new AnimationModifier(ctx, 140, SoundDefinitions.CHOP, 7));
		playables.add(forester);
	}
	
	@Override
	public void setQuestReady(boolean questReady) {
		super.setQuestReady(questReady);
		
		// The base call can leave questIcon null, so only an existing icon is moved to (-50, 25),
		// sharing the forester icon's x offset.
		if(questIcon != null) {
			questIcon.getSpriteModel().getPosition().setXY(-50, 25);
		}
	}
}
