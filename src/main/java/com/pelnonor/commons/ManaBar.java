/*
 * Keeps a sprite whose width follows mana/maxMana, recomputed by resize on every change; the bar
 * starts full.
 */
package com.pelnonor.commons;

import com.solsadex.game.GameContext;
import com.solsadex.game.model.Playable;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.TextureInfo;

/**
 * Mana bar over an entity: the MANA sprite cut to mana/maxMana of its width, left-aligned.
 */
public class ManaBar extends Playable {
	private V2d position = new V2d();
	private int maxMana;
	private int mana;

	public ManaBar(GameContext ctx, int maxMana) {
		super(ctx);
		this.maxMana = maxMana;
		this.mana = maxMana;
		spriteModel = new SpriteModel(new TextureInfo(RpgPack.MANA, 0), new V2d());
		resize();
	}

	/**
	 * Centre of the full bar, relative to the entity.
	 */
	public void setPosition(V2d position) {
		this.position = new V2d(position);
		resize();
	}

	public void setMaxMana(int maxMana) {
		this.maxMana = maxMana;
		resize();
	}

	public void setMana(int mana) {
		this.mana = mana;
		resize();
	}

	private void resize() {
		V2d full = RpgPack.MANA.getSize();
		// Mana is clamped to 0..maxMana, and a maxMana of 0 or less gives an empty bar; e.g. full
		// width 100, mana 30, maxMana 100: width 30.
		int width = maxMana > 0 ? full.getX() * Math.max(0, Math.min(mana, maxMana)) / maxMana : 0;
		spriteModel.setRequestedSize(new V2d(width, full.getY()));
		// The sprite is drawn centred, so it moves left by half the missing width to keep the left
		// edge fixed: 100 - 30 = 70, shift 35.
		spriteModel.setPosition(new V2d(position.getX() - (full.getX() - width) / 2, position.getY()));
	}
}
