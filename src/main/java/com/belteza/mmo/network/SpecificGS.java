package com.belteza.mmo.network;

/**
 * Shared string keys; a changed value no longer matches data already stored under the old one.
 */
public class SpecificGS {

	public static final String ITEMS_LIST_FILE = "items.list";

	public static final String EXTRA_10LEVEL = "extra_10_level";
	public static final String EXTRA_LEVEL = "extra_level";
	public static final String EXTRA_100LEVEL = "extra_100_level";
	public static final String EXTRA_BACKPACK = "extra_backpack";
	public static final String EXTRA_GOLD = "extra_gold";
	public static final String EXTRA_SKIN = "extra_skin";
	
	public static final String PVP_PROTECTION = "pvp_protection";

	/**
	 * Marker the server puts in some player names; the client strips it before comparing names.
	 */
	public static final String MAGIC_CHAR = "*";
}
