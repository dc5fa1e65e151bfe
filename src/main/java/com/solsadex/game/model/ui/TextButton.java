/*
 * Button whose text is a child TextLabel at offset (0,0), so the label sits on the button's centre
 * and is drawn over it, since parents are drawn first; setText changes only that label.
 */
package com.solsadex.game.model.ui;

import com.solsadex.game.GameContext;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.TextureInfo;

/**
 * A screen button with a text on its centre.
 */
public class TextButton extends Button {
	private final TextLabel label;

	public TextButton(GameContext ctx, TextureInfo textureInfo, TextInfo textInfo) {
		super(ctx, textureInfo);
		label = new TextLabel(ctx, textInfo, V2d.V0);
		label.getSpriteModel().setContainsRelativePositioning(true);
		add(label);
	}

	public void setText(String text) {
		label.setText(text);
	}
}
