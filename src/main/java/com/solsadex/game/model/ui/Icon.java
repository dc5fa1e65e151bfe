/*
 * Wraps a SpriteModel built from a texture and a position, makes it shiftable or fixed on the
 * screen, and marks that its children are placed relative to it. The shorter constructors default
 * to shiftable and to the texture's own size through a null requested size.
 */
package com.solsadex.game.model.ui;

import com.solsadex.game.GameContext;
import com.solsadex.game.model.Playable;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.TextureInfo;

/**
 * A picture. Its position is relative to its parent's when it is a child (as are the positions of
 * children added to it, which set their own relative flag). Shiftable icons lie on the map and move
 * with it; the others are fixed on the screen.
 */
public class Icon extends Playable {

	/** A shiftable icon. */
	public Icon(GameContext ctx, TextureInfo textureInfo, V2d position) {
		this(ctx, textureInfo, position, true);
	}

	public Icon(GameContext ctx, TextureInfo textureInfo, V2d position, boolean shiftable) {
		this(ctx, textureInfo, position, null, shiftable);
	}

	/** @param requestedSize drawn size, null for the texture's own */
	public Icon(GameContext ctx, TextureInfo textureInfo, V2d position, V2d requestedSize, boolean shiftable) {
		super(ctx);
		// The sprite is created here once, so every later setter changes this same model.
		spriteModel = new SpriteModel(textureInfo, position);
		spriteModel.setShiftable(shiftable);
		spriteModel.setContainsRelativePositioning(true);
		// A null value keeps the texture's own size.
		spriteModel.setRequestedSize(requestedSize);
	}

	/**
	 * For a child icon, this position is an offset from the parent's position.
	 */
	public void setPosition(V2d position) {
		spriteModel.setPosition(position);
	}

	public void setTexture(TextureInfo textureInfo) {
		spriteModel.setTextureInfo(textureInfo);
	}
}
