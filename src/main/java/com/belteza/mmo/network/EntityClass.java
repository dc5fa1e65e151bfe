/*
 * Entity kinds are numbered by declaration order, so inserting or reordering constants changes
 * their ids; getType maps an id back and gives UNKNOWN past the last one.
 */
package com.belteza.mmo.network;

public enum EntityClass {
	
	UNKNOWN,
	HERO,
	PLAYER,
	ENEMY,
	HERO_FOLLOWER,
	PLAYER_FOLLOWER,
	WALKING_UNIT,
	CHEST,
	CLAN_BUILDING,
	BUILDING,
	NPC,
	ENEMY_CLAN_BUILDING,
	CLAN_BUILDING_NOT_FINISHED,
	ENEMY_CLAN_BUILDING_NOT_FINISHED,
	ALLIED_CLAN_BUILDING;

	public static EntityClass getType(int type) {
		return type < values().length ? values()[type] : UNKNOWN;
	}
	
	public int getId() {
		return this.ordinal();
	}
	
}
