/*
 * Clan wall segment of size V4 whose texture depends on which neighbouring walls exist. updateView
 * looks four map cells up, down, right and left in a grid of entity views, maps each of the 16
 * neighbour combinations to its own walls texture, stores it in textureNumber and applies it to
 * the sprite. getTextureInfo reuses that stored number. updateView reads mapPosition, which
 * Building.init sets, so it must run after init.
 */
package com.solsadex.game.model.entities.buildings;

import com.solsadex.game.EntityView;
import com.solsadex.game.GameContext;
import com.solsadex.game.SpecificPack;
import com.solsadex.game.model.UnitState;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextureInfo;

public class ClanWall extends ClanBuilding
{

	public ClanWall(GameContext ctx) {
		super(ctx);
		pack = SpecificPack.WALLS;
		textureNumber = 16;
	}

	@Override
	public V2d getSize() {
		return V2d.V4;
	}

	/**
	 * Returns the cell only if it holds another ClanWall, including ClanGate. Any exception, such
	 * as an index outside the grid, is swallowed and yields null, so off-map neighbours count as
	 * absent.
	 */
	private EntityView getNextWall(EntityView[][] map, int x, int y) {
		try {
			// search for the next wall
			EntityView entityView = map[x][y];
			if (entityView != null && entityView instanceof ClanWall && entityView != this)
				return entityView;
		} catch (Exception ex) {
		}
		return null;
	}

	public void updateView(EntityView[][] map) {
		int x = mapPosition.getX();
		int y = mapPosition.getY();
		// Neighbours are four cells away in each direction; y + 4 counts as top and y - 4 as down.
		EntityView top = getNextWall(map, x, y + 4);
		EntityView down = getNextWall(map, x, y - 4);
		EntityView right = getNextWall(map, x + 4, y);
		EntityView left = getNextWall(map, x - 4, y);

		// select the right texture based on surrounding walls
		if (top != null && down != null && right != null && left != null) {
			textureNumber = 10;
		} else if (top == null && down != null && right != null && left != null) {
			textureNumber = 14;
		} else if (top != null && down == null && right != null && left != null) {
			textureNumber = 13;
		} else if (top != null && down != null && right == null && left != null) {
			textureNumber = 15;
		} else if (top != null && down != null && right != null && left == null) {
			textureNumber = 12;
		} else if (top != null && down == null && right != null && left == null) {
			textureNumber = 0;
		} else if (top != null && down == null && right == null && left != null) {
			textureNumber = 1;
		} else if (top == null && down != null && right != null && left == null) {
			textureNumber = 2;
		} else if (top == null && down != null && right == null && left != null) {
			textureNumber = 3;
		} else if (top != null && down != null && right == null && left == null) {
			textureNumber = 5;
		} else if (top == null && down == null && right != null && left != null) {
			textureNumber = 8;
		} else if (left != null && right == null && top == null && down == null) {
			textureNumber = 6;
		} else if (right != null && left == null && top == null && down == null) {
			textureNumber = 7;
		} else if (down != null && right == null && top == null && left == null) {
			textureNumber = 11;
		} else if (top != null && right == null && left == null && down == null) {
			textureNumber = 4;
		} else if (top == null && right == null && left == null && down == null) {
			textureNumber = 16;
		}

		TextureInfo textureInfo = new TextureInfo(SpecificPack.WALLS, textureNumber);
		spriteModel.setTextureInfo(textureInfo);
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public TextureInfo getTextureInfo(UnitState unitState) {
		textureInfo.setTexture(SpecificPack.WALLS, textureNumber);
		return textureInfo;
	}
}
