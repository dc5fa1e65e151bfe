/*
 * Base for static map objects drawn from one texture of a pack: subclasses set pack and
 * textureNumber, often from the id, and init turns the tile position into a sprite, so both must
 * be set before init.
 */
package com.solsadex.game.model.entities;

import com.solsadex.game.EntityView;
import com.solsadex.game.GameContext;
import com.solsadex.game.model.UnitState;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.Pack;
import com.solsadex.game.view.texture.TextureInfo;

/*
 * Base class for buildings placed on the map
 */
public abstract class Building extends EntityView
{
	protected int textureNumber;
	protected Pack pack;

	public Building(GameContext ctx) {
		super(ctx);
	}

	@Override
	public TextureInfo getTextureInfo(UnitState unitState) {
		textureInfo.setTexture(pack, textureNumber);
		return textureInfo;
	}

	/*Init the building on the map*/
	public void init(V2d position) {
		this.mapPosition = position;
		// The tile position is scaled by 32 and then offset by half the pack size; e.g. tile (2,3)
		// with a pack size of (64,64) gives (96,128).
		this.position = V2d.mul(position, 32);
		this.position.add(V2d.div(pack.getSize(), 2));
		spriteModel = new SpriteModel(getTextureInfo(getUnitState()), this.position);
	}

	public void changeLife(int life) {
	}
}
