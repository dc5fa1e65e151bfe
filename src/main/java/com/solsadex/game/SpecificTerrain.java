/*
 * Immutable terrain definition that answers the Terrain interface's size and obstacle-mask
 * queries; id, walking cost, type and sub-type count are used here only by toString.
 */
package com.solsadex.game;

import com.solsadex.game.map2d.impl.Terrain;
import com.solsadex.game.util.V2d;

/**
 * One line of terrain.list. type is a TerrainTypeDefinitions id, walkingCost 127 = impassable,
 * subTypes the number of sub-images in textures/tiles/&lt;id&gt;.png.
 */
public class SpecificTerrain implements Terrain {
	private final byte id;
	private final V2d size;
	private final byte walkingCost;
	private final byte type;
	private final byte subTypes;
	private final byte[][] obstacleMask;

	public SpecificTerrain(byte id, V2d size, byte walkingCost, byte type, byte subTypes, byte[][] obstacleMask) {
		this.id = id;
		this.size = size;
		this.walkingCost = walkingCost;
		this.type = type;
		this.subTypes = subTypes;
		this.obstacleMask = obstacleMask;
	}

	@Override
	public V2d getSize() {
		return size;
	}

	@Override
	public boolean hasObstacleMask() {
		// A null mask means this terrain has no per-subtype obstacle data; check here before
		// calling getObstacleMask.
		return obstacleMask != null;
	}

	@Override
	public byte[] getObstacleMask(int subtype) {
		// Returns the stored row itself, not a copy; a subtype outside the array throws.
		return obstacleMask[subtype];
	}

	@Override
	public String toString() {
		return "Terrain(" + id + ", " + size + ", cost " + walkingCost + ", type " + type + ", " + subTypes + ")";
	}
}
