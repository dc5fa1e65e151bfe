/*
 * Shows the map's overview picture as a tappable button and keeps as children one dot icon per
 * entity, a frame for the hero's view and an optional world-map mark, all placed relative to the
 * minimap's centre. init resets it for a new map, and the entity callbacks add and remove dots. A
 * position change only sets a flag, so layout runs once in the next preUpdate instead of on every
 * move. layout scales map pixels to minimap pixels from the map size in 32 px cells, the minimap
 * size and the visible screen area.
 */
package com.solsadex.game.model.ui.impl;

import com.solsadex.game.EntityView;
import com.solsadex.game.GameContext;
import com.solsadex.game.TexturePack;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Overview of the whole map (textures/minimaps/&lt;map name&gt;.png) with a coloured dot per entity
 * and a frame around the visible area, which follows the hero.
 */
public class MiniMap extends Button {
	/** 16 px cells: 0-9 entity dot colours, 10 visible-area frame, 11 world-map mark */
	private static final TexturePack MARKS = TexturePack.getTexture("minimap_marks", new V2d(16));
	private static final int FRAME = 10, WORLD_MAP_MARK = 11;

	private final HashMap<EntityView, Icon> dots = new HashMap<EntityView, Icon>();
	private final Icon frame;
	private final Icon worldMapMark;
	/** map size in cells */
	private V2d mapSize = new V2d(1);
	private V2d size = new V2d(1);
	/** visible map area in px */
	private V2d screenSize = new V2d();
	/** first entity with colour 0: the hero (its followers come after it) */
	private EntityView hero;
	/**
	 * Set by the position callback and cleared by preUpdate.
	 */
	private boolean moved;

	public MiniMap(GameContext ctx) {
		super(ctx, new TextureInfo(MARKS, FRAME));
		frame = new Icon(ctx, new TextureInfo(MARKS, FRAME), V2d.V0, false);
		worldMapMark = new Icon(ctx, new TextureInfo(MARKS, WORLD_MAP_MARK), V2d.V0, false);
	}

	/**
	 * A new map: drops every dot.
	 * @param showWorldMap the map has a place on the world map, which a tap shows (marked in a corner)
	 */
	public void init(V2d sizeInCells, String mapName, boolean showWorldMap) {
		mapSize = sizeInCells;
		// The previous map's dots and hero go; removeAllPlayables also detaches the frame and the
		// world-map mark, which are added back only as needed.
		dots.clear();
		hero = null;
		removeAllPlayables();
		setTextureInfo(new TextureInfo(TexturePack.getTexture("minimaps/" + mapName, V2d.V64), 0));
		if (showWorldMap) {
			add(worldMapMark);
		}
		layout();
	}

	/** @param color 0 hero, 1 NPC or building, 2 own clan building, 3 follower, 4 other, 6 player, 7 friend, 8 enemy clan building */
	public void onEntityCreated(EntityView entity, int color) {
		Icon dot = new Icon(ctx, new TextureInfo(MARKS, color), V2d.V0, false);
		dots.put(entity, dot);
		add(dot);
		// Only the first colour-0 entity becomes the hero and gets the frame; later colour-0
		// entities are plain dots.
		if (color == 0 && hero == null) {
			hero = entity;
			add(frame);
		}
		// The new dot gets its size and place at once, instead of waiting for a move.
		layout();
	}

	public void onEntityRemoved(EntityView entity) {
		// An entity without a dot gives remove(null), which finds no child to remove.
		remove(dots.remove(entity));
		if (entity == hero) {
			hero = null;
			remove(frame);
		}
	}

	/** Called before the entity gets its new position, so the dots move on the next update. */
	public void onEntityPositionChanged(EntityView entity) {
		// Only sets the flag, so many moves in one frame cost a single layout.
		moved = true;
	}

	@Override
	public void preUpdate() {
		if (moved) {
			moved = false;
			layout();
		}
	}

	public void setScreenSize(V2d screenSize) {
		this.screenSize = new V2d(screenSize);
		layout();
	}

	@Override
	public void setSize(V2d size) {
		super.setSize(size);
		this.size = new V2d(size);
		layout();
	}

	public V2d getSize() {
		return size;
	}

	/** Places the children relative to the minimap's centre. */
	private void layout() {
		// Dots are 1/16 of the minimap width but at least 4 px: a width of 128 gives 8, and 48
		// gives 4.
		int dot = Math.max(4, size.getX() / 16);
		for (Map.Entry<EntityView, Icon> e : dots.entrySet()) {
			e.getValue().getSpriteModel().setRequestedSize(new V2d(dot));
			e.getValue().setPosition(toMiniMap(e.getKey().getPosition()));
		}
		int mark = size.getX() / 5;
		worldMapMark.getSpriteModel().setRequestedSize(new V2d(mark));
		// Places the mark in the (+x,+y) corner: a 100 px minimap gives a 20 px mark at (40,40).
		worldMapMark.setPosition(new V2d(size.getX() / 2 - mark / 2, size.getY() / 2 - mark / 2));
		if (hero != null) {
			// The frame is the visible area scaled to the minimap and capped at its full size:
			// screen 800 px, a map of 50 cells (1600 px) and a 100 px minimap give 50.
			V2d f = new V2d(Math.min(size.getX(), screenSize.getX() * size.getX() / (mapSize.getX() * 32)),
					Math.min(size.getY(), screenSize.getY() * size.getY() / (mapSize.getY() * 32)));
			V2d h = toMiniMap(hero.getPosition());
			frame.getSpriteModel().setRequestedSize(f);
			// The frame follows the hero's dot but is kept from sticking out past the minimap's
			// edges.
			frame.setPosition(new V2d(inside(h.getX(), f.getX(), size.getX()), inside(h.getY(), f.getY(), size.getY())));
		}
	}

	/** Map px to a position relative to the minimap's centre. */
	private V2d toMiniMap(V2d px) {
		// With a map of 50 cells (1600 px) and a 100 px minimap, px 800 gives 800*100/1600 - 50 =
		// 0, the centre, and px 0 gives -50; multiplying before dividing keeps the precision.
		return new V2d(px.getX() * size.getX() / (mapSize.getX() * 32) - size.getX() / 2,
				px.getY() * size.getY() / (mapSize.getY() * 32) - size.getY() / 2);
	}

	/** Keeps a frame of length f centred at c inside a minimap of length s. */
	private static int inside(int c, int f, int s) {
		// Clamps c to the range from f/2 - s/2 to s/2 - f/2: with s 100 and f 50, c can be -25 to
		// 25, so 40 becomes 25.
		return Math.max(f / 2 - s / 2, Math.min(c, s / 2 - f / 2));
	}
}
