/*
 * Wraps a text SpriteModel that is fixed on the screen and positioned absolutely by default. Its
 * setters pass straight to the sprite's TextInfo, which the texture code draws again when the text
 * or colour changes. Subclasses such as Number switch to relative placement after construction.
 */
package com.solsadex.game.model.ui;

import com.solsadex.game.GameContext;
import com.solsadex.game.model.Playable;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.TextInfo;

/**
 * A text fixed on the screen, at an absolute position unless its sprite is set relative. Changing
 * the text or colour makes TextureManager draw the text again.
 */
public class TextLabel extends Playable {

	public TextLabel(GameContext ctx, TextInfo textInfo, V2d position) {
		super(ctx);
		spriteModel = new SpriteModel(textInfo, position);
		spriteModel.setShiftable(false);
		// Children that sit inside a parent must turn this back on after construction, as Number
		// and TextButton do.
		spriteModel.setContainsRelativePositioning(false);
	}

	public void setText(String text) {
		spriteModel.getTextInfo().setText(text);
	}

	/** @param color ARGB */
	public void setText(String text, int color) {
		// Both values land on the same TextInfo, text first and then colour.
		setText(text);
		setColor(color);
	}

	public String getText() {
		return spriteModel.getTextInfo().getText();
	}

	public void setColor(int color) {
		spriteModel.getTextInfo().setColor(color);
	}

	public int getColor() {
		return spriteModel.getTextInfo().getColor();
	}
}
