/*
 * Level and xp have getters only; the empty constructor leaves both at zero until deserialization
 * fills them.
 */
package com.pelnonor.logic;

/**
 * Level of one skill and the xp gathered towards the next; sent inside PacketSkillsLevels.
 */
public class SkillLevel {
	private int level;
	private int xp;

	/**
	 * For Kryo.
	 */
	public SkillLevel() {
	}

	public SkillLevel(int level, int xp) {
		this.level = level;
		this.xp = xp;
	}

	public int getLevel() {
		return level;
	}

	public int getXp() {
		return xp;
	}
}
