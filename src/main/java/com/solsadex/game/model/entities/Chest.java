/*
 * Chest drawn from the chests pack at texture id minus firstNumber, with the following texture
 * used for the opened state and a sound on opening.
 */
package com.solsadex.game.model.entities;

import com.pelnonor.commons.SoundDefinitions;
import com.solsadex.game.GameContext;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.model.UnitState;
import com.solsadex.game.view.texture.TextureInfo;

public class Chest extends Building
{
	protected int firstNumber  = 1000;

	public Chest(GameContext ctx) {
		super(ctx);
		pack = SpecificPack.CHESTS;
	}

	@Override
	public TextureInfo getTextureInfo(UnitState unitState) {
		// Recomputed on each call, so id must be set before init reads the texture.
		textureNumber = id - firstNumber;
		return super.getTextureInfo(unitState);
	}

	public void setOpened(boolean opened) {
		// The closed texture is id - firstNumber and the opened one is one above it; e.g. id 1004
		// gives 4 closed and 5 open.
		spriteModel.getTextureInfo().setTexture(pack, (opened ? 1 : 0) + (id - firstNumber));
		if (opened && id != 1010)
			ctx.getEffectsManager().playSound(SoundDefinitions.OPEN);
	}

	@Override
	public void changeLife(int life) {
		// Life is added to the same base index, so it selects among the same textures as the
		// opened flag.
		this.spriteModel.getTextureInfo().setTexture(pack, id - firstNumber + life);
	}
}
