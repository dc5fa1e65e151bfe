/*
 * Draws a shiftable bar with a fill icon as its only child, and resizes and re-adds the fill
 * whenever the life value changes.
 */
package com.solsadex.game.model.ui;

import com.solsadex.game.GameContext;
import com.solsadex.game.TexturePack;
import com.solsadex.game.model.Playable;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.TextureInfo;

/**
 * Life bar over a map entity, positioned relative to it: the empty bar (cell 1 of "life_bar") with
 * the fill (cell 0) cut to life/maxLife of its width from the left. Life starts full.
 */
public class LifeBar extends Playable {
	private static final TexturePack TEXTURE = TexturePack.getTexture("life_bar", new V2d(32, 4));

	private final int maxLife;
	private final Icon fill;
	private int life;

	public LifeBar(GameContext ctx, int maxLife) {
		super(ctx);
		this.maxLife = maxLife;
		// Cell 1, the empty bar, is this playable's own sprite and is drawn under the fill child.
		spriteModel = new SpriteModel(new TextureInfo(TEXTURE, 1), V2d.V0);
		spriteModel.setShiftable(true);
		spriteModel.setContainsRelativePositioning(true);
		fill = new Icon(ctx, new TextureInfo(TEXTURE, 0), V2d.V0, true);
		setLife(maxLife);
	}

	public void setPosition(V2d position) {
		spriteModel.setPosition(position);
	}

	/** Kept within 0..maxLife; at 0 no fill is drawn. */
	public void setLife(int life) {
		// Clamped, so a value of -5 stores 0 and a value above maxLife stores maxLife.
		this.life = Math.max(0, Math.min(life, maxLife));
		V2d size = TEXTURE.getSize();
		// With a 32 px wide size, maxLife 100 and life 25 give width 8; a maxLife of 0 gives 0
		// instead of dividing by zero.
		int width = maxLife > 0 ? size.getX() * this.life / maxLife : 0;
		// Removed first, so the fill is never in the list twice and stays out at zero width.
		playables.remove(fill);
		if (width > 0) {
			fill.getSpriteModel().setRequestedSize(new V2d(width, size.getY()));
			// The fill is positioned by its centre, so shifting it by half the missing width lines
			// its left edge up with the bar's: width 8 of 32 moves it by -12.
			fill.setPosition(new V2d((width - size.getX()) / 2, 0));
			playables.add(fill);
		}
	}

	public int getLife() {
		return life;
	}
}
