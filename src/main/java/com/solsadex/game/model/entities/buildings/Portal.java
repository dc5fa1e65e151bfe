/*
 * Portal of size V4 whose pack is loaded from portals/<id> at getSize() times 32, so setId must
 * run before init reads the pack.
 */
package com.solsadex.game.model.entities.buildings;

import com.solsadex.game.GameContext;
import com.solsadex.game.TexturePack;
import com.solsadex.game.model.entities.Building;
import com.solsadex.game.util.V2d;

/* Portal on the map*/
public class Portal extends Building
{

	public Portal(GameContext ctx) {
		super(ctx);
		setSize(V2d.V4);
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		pack = TexturePack.getTexture("portals/" + id, V2d.mul(getSize(), 32));
	}
}
