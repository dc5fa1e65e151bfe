/*
 * Horizontal progress bar, five times size long, with bracket end caps and a centred label. Below
 * MINIMUM_SIZE it has no fill or brackets, only text on the NULL image with a larger font, and
 * setProgress then updates only the label.
 */
package com.pelnonor.commons;

import com.solsadex.game.GameContext;
import com.solsadex.game.TexturePack;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.model.ui.TextLabel;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.TextureInfo;

public class ProgressBar extends Icon {
	
	private static final int MINIMUM_SIZE = 28;
	
	private int size;
	private String texture;
	private int length;
	private Icon progressIcon;
	private TextLabel textLabel;

	public ProgressBar(GameContext ctx, int size, V2d pos, String texture) {
		super(ctx, size < MINIMUM_SIZE ? new TextureInfo(RpgPack.NULL, 0) : new TextureInfo(RpgPack.BRACKET, 3), pos, false);
		this.size = size;
		this.texture = texture;
		this.length = size * 5;
		
		getSpriteModel().setRequestedSize(new V2d(length, size));
		if(size >= MINIMUM_SIZE) {
			progressIcon = new Icon(ctx, new TextureInfo(RpgPack.NULL, 0), V2d.V0, false);
			add(progressIcon);
			Icon bracketLeft = new Icon(ctx, new TextureInfo(RpgPack.BRACKET, 0), new V2d(-length/2, 0),
					false);
			Icon bracketRight = new Icon(ctx, new TextureInfo(RpgPack.BRACKET, 1), new V2d(length/2, 0),
					false);
			bracketLeft.getSpriteModel().setRequestedSize(new V2d((int) (size * 1.5), size));
			bracketRight.getSpriteModel().setRequestedSize(new V2d((int) (size * 1.5), size));
			add(bracketLeft);
			add(bracketRight);
		}
		// Label font is 0.7 of size for small bars and 0.5 for full ones.
		TextInfo ti = new TextInfo("", (int) ((size < MINIMUM_SIZE ? 0.7 : 0.5) * size),
				-1);
		ti.setAlign(TextAlign.CENTER);
		ti.setVCentered(true);
		textLabel = new TextLabel(ctx, ti, pos);
		add(textLabel);
	}
	
	public void setProgress(int progress, String label) {
		// Zero is raised to 1, so a full bar (length at least 140) always gets a fill and texture
		// width of at least 1.
		if(progress == 0) progress = 1;
		// Progress is a percentage of length: size 40 gives length 200, and progress 50 gives a
		// 100 px fill.
		int progressLength = (int) ((progress / 100.) * length);
		if(size >= MINIMUM_SIZE) {
			progressIcon.setTexture(new TextureInfo(TexturePack.getTexture(texture, new V2d(progress, 16))));
			// Centres the fill half its length right of the left edge, so it grows from the left.
			// A 100 px fill on a 200 px bar sits at x = -100 + 50 = -50.
			progressIcon.setPosition(new V2d(-length/2 + progressLength/2, 0));
			progressIcon.getSpriteModel().setRequestedSize(new V2d(progressLength, size/2));
		}
		textLabel.setText(label);
	}
	
	@Override
	public boolean drawParentFirst() {
		return true;
	}

}
