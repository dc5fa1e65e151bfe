/*
 * Watermill building drawn from the WATERMILL pack at the fixed size V8. After base initialisation
 * it adds a "watermill" animation as a playable, and it is hidden from the minimap.
 */
package com.solsadex.game.model.entities.buildings;

import com.solsadex.game.GameContext;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.model.entities.Building;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.util.V2d;

public class Watermill extends Building {

	public Watermill(GameContext ctx) {
		super(ctx);

		// The pack is chosen here, before any init call, so base initialisation sees it.
		this.pack = SpecificPack.WATERMILL;
	}
	
	@Override
	public void init(V2d pos) {
		super.init(pos);
		
		Icon anim = entityViewListener.getAnimationsManager().createAnimation("watermill"); 
		playables.add(anim);
	}
	
	@Override
	public boolean showOnMiniMap() {
		return false;
	}
	
	@Override
	public V2d getSize() {
		return V2d.V8;
	}
	
	@Override
	public boolean drawParentFirst() {
		return true;
	}

}
