/*
 * Map resource from the resources pack; setId sets the texture index to id minus 700, e.g. id 705
 * uses texture 5.
 */
package com.solsadex.game.model.entities.buildings;

import com.solsadex.game.GameContext;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.model.entities.Building;

/**
 * resource placed on the map
 */
public class Resource extends Building
{
	public Resource(GameContext ctx) {
		super(ctx);
		pack = SpecificPack.RESOURCES;
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		textureNumber = id - 700;
	}
}
