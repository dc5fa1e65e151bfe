/*
 * Places a fixed building sprite on the map. init turns a tile position into pixel space and
 * builds a sprite from the building texture named by the spec. The per-state texture lookup
 * returns null, and the building is kept off the minimap.
 */
package com.solsadex.game.model.entities.buildings;

import com.solsadex.game.EntityView;
import com.solsadex.game.GameContext;
import com.solsadex.game.TexturePack;
import com.solsadex.game.model.UnitState;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.TextureInfo;

public class StaticBuilding extends EntityView {

	public StaticBuilding(GameContext ctx) {
		super(ctx);
	}

	@Override
	public TextureInfo getTextureInfo(UnitState state) {
		return null;
	}

	@Override
	public void init(V2d pos) {
		TexturePack textPack = TexturePack.getTexture(
				"buildings/" + spec, getSize());

		// Tile coordinates are scaled by 32 and then offset by half the size; e.g. tile (3,4) with
		// size (64,64) gives (96,128) + (32,32) = (128,160).
		position = V2d.mul(pos, 32);
		position.add(V2d.div(getSize(), 2));

		spriteModel = new SpriteModel(new TextureInfo(textPack), position);
	}

	@Override
	public boolean showOnMiniMap() {
		return false;
	}

}
