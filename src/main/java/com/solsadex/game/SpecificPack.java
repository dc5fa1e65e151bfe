/*
 * Texture sheets of this game, one enum constant per sheet, each holding its file name and cell
 * size plus the mutable bookkeeping a Pack needs while the sheet is loaded and drawn. Enum
 * constants are single shared instances, so this state (private data, pixel width and height, last
 * use time and load state) is global. It is written through the setters by whatever loads and
 * draws the sheets, not by this type.
 */
package com.solsadex.game;

import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.TextureState;
import com.solsadex.game.view.texture.Pack;

/**
 * Sheets of this game: textures/&lt;name&gt;.png cut into a grid of cells of the given size. Frame
 * indices are fixed by the callers (CONTEXT_BUTTONS follow Category, JOYSTICK right/left/down/up,
 * RANKS ClanRank values, entity sheets id minus the id base).
 */
public enum SpecificPack implements Pack {
	BUILDING_ANIMATION("building_animation", V2d.V128),
	BUILD_FIELD("build_field", V2d.V64),
	CHESTS("chests", V2d.V64),
	CHESTS_BIG("chests_big", V2d.V128),
	/**
	 * Cell sizes given as multiples of 32; 12 * 32 is 384 pixels a side.
	 */
	CLAN_BUILDINGS("clan_buildings", new V2d(12 * 32)),
	CLAN_MEDIUM_BUILDINGS("clan_medium_buildings", new V2d(8 * 32)),
	CONTEXT_BUTTONS("context_buttons", V2d.V64),
	COW("cow", V2d.V64),
	CROW("crow", V2d.V64),
	DEFEATED("defeated", new V2d(256)),
	DISCONNECTED("disconnected", V2d.V128),
	FORESTER("forester", V2d.V64),
	FRIENDS_CLANS("friends_clans", V2d.V64),
	JOYSTICK("joystick", V2d.V64),
	JOYSTICK_FIRE("joystick_fire", V2d.V128),
	LAKE("lake", V2d.V128),
	MAIN_BUTTONS("main_buttons", V2d.V64),
	MAP_BORDER("map_border", V2d.V64),
	OBJECTS("objects", V2d.V64),
	/**
	 * The only non-square cells: 64 wide and 32 high.
	 */
	RANGE("range", new V2d(64, 32)),
	RANKS("ranks", V2d.V64),
	RESOURCES("resources", V2d.V64),
	SIGNS("signs", V2d.V64),
	SKILLS("skills", V2d.V64),
	SKILLS2("skills2", V2d.V64),
	SKILLS_ICONS("skills_icons", V2d.V64),
	TOWER_RANGE("tower_range", V2d.V128),
	WALLS("walls", V2d.V128),
	WATERMILL("watermill", new V2d(8 * 32)),
	WORLDMAP("worldmap", new V2d(512));

	private final String name;
	private final V2d size;
	private int privateData;
	private int width;
	private int height;
	/**
	 * Stays at -1 until setLastUseTime runs.
	 */
	private long lastUseTime = -1;
	/**
	 * Every sheet starts unloaded, and loading code moves it through TextureState values with
	 * setLoaded.
	 */
	private TextureState loaded = TextureState.UNLOADED;

	private SpecificPack(String name, V2d size) {
		this.name = name;
		this.size = size;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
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
	public int getHeight() {
		return height;
	}

	@Override
	public void setHeight(int height) {
		this.height = height;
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
	public TextureState isLoaded() {
		return loaded;
	}

	@Override
	public void setLoaded(TextureState loaded) {
		this.loaded = loaded;
	}

	@Override
	public boolean isNearestRendering() {
		// Gives the same answer for every sheet of this enum.
		return false;
	}

	@Override
	public String toString() {
		// Height and load state are left out of the text.
		return "Pack(" + name + ", " + size + ", " + privateData + ", " + width + ", " + lastUseTime + ")";
	}
}
