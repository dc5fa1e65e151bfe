/*
 * Camp fire drawn as texture 1 of the objects pack, with a campfire_flame animation added as a
 * child playable; it is hidden from the minimap and reports drawParentFirst as true.
 */
package com.solsadex.game.model.entities.buildings;

import com.solsadex.game.GameContext;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.model.entities.Building;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextureInfo;

/* Camp fire with animated flames */
public class CampFire extends Building
{

	public CampFire(GameContext ctx) {
		super(ctx);
		textureNumber = 1;
		pack = SpecificPack.OBJECTS;
	}

	@Override
	public void init(V2d position) {
		super.init(position);
		// Replaces the shared textureInfo set by Building.init with a separate TextureInfo
		// instance.
		spriteModel.setTextureInfo(new TextureInfo(pack, textureNumber));
		Icon flames = entityViewListener.getAnimationsManager().createAnimation("campfire_flame");
		playables.add(flames);
	}

	@Override
	public boolean showOnMiniMap() {
		return false;
	}

	@Override
	public boolean drawParentFirst() {
		return true;
	}
}
