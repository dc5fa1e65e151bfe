/*
 * Fallback entity view that always draws frame 0 of the RpgPack NULL pack, placed with
 * SpriteModel's own position conversion instead of Building's tile scaling.
 */
package com.solsadex.game.model.entities;

import com.pelnonor.commons.RpgPack;
import com.solsadex.game.EntityView;
import com.solsadex.game.GameContext;
import com.solsadex.game.model.UnitState;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.TextureInfo;

/**
 * placeholder view drawn with the empty texture
 */
public class NotImplementedEntityView extends EntityView
{

	public NotImplementedEntityView(GameContext ctx) {
		super(ctx);
	}

	@Override
	public TextureInfo getTextureInfo(UnitState unitState) {
		// Each call resets the inherited textureInfo object to the same placeholder.
		textureInfo.setTexture(RpgPack.NULL, 0);
		return textureInfo;
	}

	@Override
	public void init(V2d position) {
		this.position = SpriteModel.toSpriteModelPosition(position);
		spriteModel = new SpriteModel(getTextureInfo(getUnitState()), this.position);
	}
}
