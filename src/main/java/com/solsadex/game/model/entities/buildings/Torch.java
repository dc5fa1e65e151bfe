/*
 * Decorative torch building drawn from the OBJECTS pack. After base building initialisation it
 * adds a "torch_flame" animation as an extra playable, and it is hidden from the minimap.
 */
package com.solsadex.game.model.entities.buildings;

import com.solsadex.game.GameContext;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.model.entities.Building;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.util.V2d;

public class Torch extends Building {

	public Torch(GameContext ctx) {
		super(ctx);
		// The pack is set in the constructor, so it is already in place when init is called later.
		this.pack = SpecificPack.OBJECTS;
	}
	
	@Override
	public void init(V2d pos) {
		// Base init runs first, so the flame is appended after whatever playables it sets up.
		super.init(pos);
		
		Icon flames = entityViewListener.getAnimationsManager().createAnimation("torch_flame"); 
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
