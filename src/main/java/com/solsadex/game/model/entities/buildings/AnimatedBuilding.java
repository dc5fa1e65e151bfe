/*
 * Map object drawn only as a looping animation: init looks up an animation by the lowercased spec,
 * loads its texture, centres it on the tile and attaches an animation modifier using the
 * animation's frame length. When no animation matches, init leaves the sprite untouched. It is
 * hidden from the minimap.
 */
package com.solsadex.game.model.entities.buildings;

import com.solsadex.game.Animation;
import com.solsadex.game.EntityView;
import com.solsadex.game.GameContext;
import com.solsadex.game.TexturePack;
import com.solsadex.game.model.UnitState;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.model.impl.AnimationModifier;
import com.solsadex.game.view.texture.TextureInfo;

/* Object that is only drawn and has some kind of animation */
public class AnimatedBuilding extends EntityView
{

	public AnimatedBuilding(GameContext ctx) {
		super(ctx);
	}

	@Override
	public void init(V2d position) {
		Animation animation = entityViewListener.getAnimationsManager().getAnimation(getSpec().toLowerCase());
		if (animation != null) {
			TexturePack textPack = TexturePack.getTexture("animations/" + animation.getName(), animation.getSize());
			// Same centring as Building.init: the tile times 32, plus half the animation size.
			this.position = V2d.mul(position, 32);
			this.position.add(V2d.div(animation.getSize(), 2));
			spriteModel = new SpriteModel(new TextureInfo(textPack, 0, animation.getLength()), this.position);
			spriteModel.setAnimateModifier(new AnimationModifier(ctx, animation.getFrameLength()));
		}
	}

	@Override
	public TextureInfo getTextureInfo(UnitState unitState) {
		// Null because the sprite's TextureInfo is built in init instead.
		return null;
	}

	@Override
	public boolean showOnMiniMap() {
		return false;
	}
}
