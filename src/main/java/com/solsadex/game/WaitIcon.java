/*
 * Self-animating wait indicator whose sprite cycles FRAMES cells of the wait sheet through an
 * AnimationModifier with 100 as its timing argument, and is not shifted with the view.
 */
package com.solsadex.game;

import com.solsadex.game.model.Playable;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.model.impl.AnimationModifier;
import com.solsadex.game.view.texture.TextureInfo;

/**
 * Spinning wait sign fixed on the screen: texture "wait", FRAMES cells of 64x64 played in a loop.
 */
public class WaitIcon extends Playable {

	private static final int FRAMES = 8;

	public WaitIcon(GameContext ctx, V2d position) {
		super(ctx);
		spriteModel = new SpriteModel(new TextureInfo(TexturePack.getTexture("wait", V2d.V64), 0, FRAMES), position);
		spriteModel.setShiftable(false);
		// The icon size is read once here, so a later UIHelper.init does not resize an existing
		// icon.
		spriteModel.setRequestedSize(UIHelper.getIconSize());
		spriteModel.setAnimateModifier(new AnimationModifier(ctx, 100));
	}
}
