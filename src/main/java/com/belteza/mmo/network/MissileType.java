/*
 * Missile kinds are numbered by ordinal; getMissile gives DEFAULT for ids beyond the last
 * constant.
 */
package com.belteza.mmo.network;

public enum MissileType {

	DEFAULT,
	ARROW,
	MAGIC,
	CANON,
	FIRE_ARROW,
	FISH,
	KNIFE,
	AXE;
	
	public static MissileType getMissile(int id) {
		return id < values().length ? values()[id] : DEFAULT;
	}
	
	public int getId() {
		return this.ordinal();
	}
}
