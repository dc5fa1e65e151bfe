/*
 * NPC whose sprite is an animation looked up by the lowercased spec rather than a frame of an npc
 * sheet. The animation's name, size, frame count and frame length build the texture pack and the
 * AnimationModifier that drives it.
 */
package com.solsadex.game.model.entities.units;

import com.solsadex.game.Animation;
import com.solsadex.game.GameContext;
import com.solsadex.game.TexturePack;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.model.impl.AnimationModifier;
import com.solsadex.game.view.texture.TextureInfo;

public class AnimatedNpc extends Npc {

	public AnimatedNpc(GameContext ctx) {
		super(ctx);
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public void init(V2d pos) {
		Animation animation = entityViewListener.getAnimationsManager()
				.getAnimation(getSpec().toLowerCase());

		// With no matching animation, init returns early and leaves position and spriteModel
		// unset; super.init is never called in either case.
		if (animation == null)
			return;

		TexturePack textPack = TexturePack.getTexture(
				"animations/" + animation.getName(), animation.getSize());

		position = SpriteModel.toSpriteModelPosition(pos);
		spriteModel = new SpriteModel(new TextureInfo(textPack,
				0, animation.getLength()), position);

		spriteModel.setAnimateModifier(new AnimationModifier(ctx,
				animation.getFrameLength()));
	}

}
