/*
 * Each constant names an image file and the size given with it. Through the Pack interface it also
 * carries mutable loading data: private data, width, height, last use time and load state. Enum
 * constants are single instances, so this state is shared by every user of a pack.
 */
package com.pelnonor.commons;

import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.TextureState;
import com.solsadex.game.view.texture.Pack;

/**
 * Enum of resource files with pictures. Each file can contain several images of
 * the same size arranged in the grid.
 */
public enum RpgPack implements Pack {
	FRAME("frame", new V2d(4 * 96, 3 * 96)),
	UI_CONTROLLS("ui_controlls", V2d.V64), 
	ITEMS1("items/1", V2d.V96), 
	BACKPACK("backpack", new V2d(6 * 96, 976)),
	MAN_CHARACTER_ITEMS("man_character_items", new V2d(3 * 96, 4 * 96)), 
	WOMAN_CHARACTER_ITEMS("woman_character_items", new V2d(3 * 96,
			4 * 96)), 
	ITEM_FRAME("item_frame", V2d.V96),
	CHAT_FRAME("chat_frame", new V2d(5 * 64, 3 * 64)),
	BRACKET("bracket", new V2d(3 * 16, 2 * 16)), 
	NULL("null", V2d.V64), 
	ACTION_BUTTONS("action_buttons", V2d.V64),
	FACTORS("factors", new V2d(4 * 16, 2 * 16)), 
	UI_ICONS("ui_icons", V2d.V32), 
	MANA("mana", new V2d(32, 4)),
	PAGE_BUTTONS("page_buttons", V2d.V128),
	;

	private String name;
	private V2d size;
	private int privateData = 0;
	private int width;
	private int height;
	/**
	 * Stays -1 until setLastUseTime is first called.
	 */
	private long lastUseTime = -1;
	/**
	 * Starts UNLOADED; setLoaded() with no argument marks it LOADED, and the overload sets any
	 * state.
	 */
	private TextureState loaded = TextureState.UNLOADED;

	private RpgPack(String name, V2d size) {
		this.name = name;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public V2d getSize() {
		return size;
	}

	@Override
	public void setPrivateData(int privateData) {
		this.privateData = privateData;
	}

	@Override
	public int getPrivateData() {
		return privateData;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public void setLastUseTime(long lastUseTime) {
		this.lastUseTime = lastUseTime;
	}

	@Override
	public long getLastUseTime() {
		return lastUseTime;
	}
	
	@Override
	public String toString() {
		// Lists name, size, private data, width and last use time; height and load state are left
		// out.
		return "Pack(" + name + ", " + size + ", " + privateData +", " + width + ", " + lastUseTime +")";
	}
	
	@Override
	public TextureState isLoaded() {
		return loaded;
	}
	
	public void setLoaded() {
		this.loaded = TextureState.LOADED;
	}
	
	@Override
	public void setLoaded(TextureState loaded) {
		this.loaded = loaded;
	}

	@Override
	public boolean isNearestRendering() {
		// Every pack reports false here.
		return false;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public void setHeight(int height) {
		this.height = height;
	}
}
