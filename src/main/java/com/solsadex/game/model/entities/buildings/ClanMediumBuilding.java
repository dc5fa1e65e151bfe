/*
 * Medium clan building that shoots arrows with a bow sound, drawn from its own pack with size V8.
 */
package com.solsadex.game.model.entities.buildings;

import com.belteza.mmo.network.MissileType;
import com.pelnonor.commons.SoundDefinitions;
import com.solsadex.game.GameContext;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.util.V2d;

public class ClanMediumBuilding extends ClanBuilding
{

	public ClanMediumBuilding(GameContext ctx) {
		super(ctx);
		pack = SpecificPack.CLAN_MEDIUM_BUILDINGS;
		attackSound = SoundDefinitions.BOW;
		missileType = MissileType.ARROW;

	}

	public void setId(int id) {
		super.setId(id);
		// Overwrites the id - 4000 set by ClanBuilding.setId; e.g. id 4012 gives texture 2.
		textureNumber = id - 4010;
	}

	@Override
	public V2d getSize() {
		return V2d.V8;
	}
}
