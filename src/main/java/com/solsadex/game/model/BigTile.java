/*
 * Holds one square map chunk: its ground type, the tiles placed on it and its terrain class. It
 * also acts as a Texture, so the texture code can track its upload state, last use time and a
 * private value. setTiles moves a loaded texture to RELOAD so that it gets rebuilt, and width and
 * height both return the single edge size. A separate foreground texture id, 0 when absent, stands
 * for the parts drawn above units.
 */
package com.solsadex.game.model;

import com.solsadex.game.view.model.TextureState;
import com.solsadex.game.view.texture.Texture;

import java.util.ArrayList;

/**
 * A square chunk of the map: its ground image with its tiles drawn over it, uploaded by
 * TextureManager as one texture, plus a foreground texture for the parts drawn over the units.
 */
public class BigTile implements Texture {
	private final byte groundType;
	private ArrayList<Tile> tiles;
	private final int size;
	/** TerrainTypeDefinitions id */
	private byte terrainType;

	/**
	 * Opaque value owned by the texture code through getPrivateData and setPrivateData; this class
	 * only stores it.
	 */
	private int privateData;
	/**
	 * 0 means no foreground texture, which hasForeground and removeForeground both rely on.
	 */
	private int foregroundTextureId;
	/**
	 * Starts UNLOADED; setTiles changes only LOADED, so UNLOADED and RELOAD stay as they are.
	 */
	private TextureState loaded = TextureState.UNLOADED;
	/**
	 * -1 until the texture code records a use.
	 */
	private long lastUseTime = -1;

	/** @param size edge in px */
	public BigTile(byte groundType, ArrayList<Tile> tiles, int size) {
		this.groundType = groundType;
		this.tiles = tiles;
		this.size = size;
	}

	public byte getGroundType() {
		return groundType;
	}

	public ArrayList<Tile> getTiles() {
		return tiles;
	}

	/** New tiles; a loaded texture is built again on its next use. */
	public void setTiles(ArrayList<Tile> tiles) {
		this.tiles = tiles;
		// Only a texture that is already built needs a rebuild; an UNLOADED tile has not been
		// built from the old list.
		if (loaded == TextureState.LOADED) {
			loaded = TextureState.RELOAD;
		}
	}

	public byte getTerrainType() {
		return terrainType;
	}

	public void setTerrainType(byte terrainType) {
		this.terrainType = terrainType;
	}

	public boolean hasForeground() {
		return foregroundTextureId != 0;
	}

	public int getForegroundTextureId() {
		return foregroundTextureId;
	}

	public void setForegroundTextureId(int foregroundTextureId) {
		this.foregroundTextureId = foregroundTextureId;
	}

	public void removeForeground() {
		foregroundTextureId = 0;
	}

	@Override
	public int getPrivateData() {
		return privateData;
	}

	@Override
	public void setPrivateData(int privateData) {
		this.privateData = privateData;
	}

	@Override
	public TextureState isLoaded() {
		return loaded;
	}

	@Override
	public void setLoaded(TextureState loaded) {
		this.loaded = loaded;
	}

	@Override
	public long getLastUseTime() {
		return lastUseTime;
	}

	@Override
	public void setLastUseTime(long lastUseTime) {
		this.lastUseTime = lastUseTime;
	}

	@Override
	public int getWidth() {
		return size;
	}

	@Override
	public int getHeight() {
		return size;
	}
}
