/*
 * Lake-side NPC shown as frame 0 of the LAKE pack and shifted by 64. A "fisherman" animation is
 * layered on top as a playable.
 */
package com.solsadex.game.model.entities.units;

import com.solsadex.game.GameContext;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.TextureInfo;

public class Fisherman extends Npc {

	public Fisherman(GameContext ctx) {
		super(ctx);
	}

	@Override
	public void setId(int id) {
		// Only the id is stored, so Npc's id-based textureInfo is never built for this NPC.
		this.id = id;
	}

	@Override
	public void init(V2d pos) {
		position = SpriteModel.toSpriteModelPosition(pos);
		spriteModel = new SpriteModel(
				new TextureInfo(SpecificPack.LAKE, 0), position);
		// The shift is applied after conversion to sprite coordinates.
		spriteModel.getPosition().add(64);
		
		Icon fisherman = entityViewListener.getAnimationsManager().createAnimation("fisherman"); 
		playables.add(fisherman);
	}
}
