/*
 * Generic NPC whose id picks a frame from numbered npc sheets of 20 frames each, at size V96.
 * getTextureInfo returns that fixed frame for every state, and init removes the life bar playable.
 */
package com.solsadex.game.model.entities.units;

import com.solsadex.game.EntityView;
import com.solsadex.game.GameContext;
import com.solsadex.game.TexturePack;
import com.solsadex.game.model.UnitState;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextureInfo;

public class Npc extends EntityView {

	protected TextureInfo textureInfo;
	
	public Npc(GameContext ctx) {
		super(ctx);
	}
	
	@Override
	public void setId(int id) {
		this.id = id;

		// Ids count from 200 in blocks of 20; e.g. id 245 gives 45/20 = 2, so the sheet is npc3
		// and the frame is 45 - 40 = 5.
		int texturePackNumber = (int) Math.floor((id - 200) / 20) + 1;
		textureInfo = new TextureInfo(
				TexturePack.getTexture("npc" + texturePackNumber, V2d.V96),
				(id - 200) - ((texturePackNumber - 1) * 20));
	}

	@Override
	public TextureInfo getTextureInfo(UnitState state) {
		return textureInfo;
	}
	
	@Override
	public void init(V2d spawnPos) {
		super.init(spawnPos);
		
		// we don't need lifebar for NPC's
		this.playables.remove(lifeBar);
	}

}
