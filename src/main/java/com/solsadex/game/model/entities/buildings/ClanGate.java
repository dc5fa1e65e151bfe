/*
 * Clan gate: a wall piece fixed to texture 9 of the walls pack; its updateView does nothing, so
 * neighbouring walls never change its look.
 */
package com.solsadex.game.model.entities.buildings;

import com.solsadex.game.EntityView;
import com.solsadex.game.GameContext;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.model.UnitState;
import com.solsadex.game.view.texture.TextureInfo;

public class ClanGate extends ClanWall
{

	public ClanGate(GameContext ctx) {
		super(ctx);
		pack = SpecificPack.WALLS;
		textureNumber = 9;
	}

	@Override
	public void updateView(EntityView[][] map) {
	}

	@Override
	public TextureInfo getTextureInfo(UnitState unitState) {
		textureInfo.setTexture(SpecificPack.WALLS, textureNumber);
		return textureInfo;
	}
}
