/*
 * Sign from the signs pack at texture index id minus 500; e.g. id 503 uses texture 3, so setId
 * must come before init.
 */
package com.solsadex.game.model.entities.buildings;

import com.solsadex.game.GameContext;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.model.entities.Building;

public class InfoSign extends Building
{

	public InfoSign(GameContext ctx) {
		super(ctx);
		pack = SpecificPack.SIGNS;
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		textureNumber = id - 500;
	}
}
