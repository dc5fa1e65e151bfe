/*
 * Clan ranks whose ordinals are the wire ids: getVal exposes them, getClanRankById maps them back,
 * and rank comparisons compare ordinals.
 */
package com.belteza.mmo.network;

/**
 * Clan ranks, lowest first. REMOVE is "not in the clan": sent as a rank change it expels.
 */
public enum ClanRank {
	REMOVE,
	MEMBER,
	MARSHAL,
	LORD,
	DUKE;

	/**
	 * Id sent to the server and frame of SpecificPack.RANKS; ids are ordinals, so append only.
	 */
	public int getVal() {
		return ordinal();
	}

	/**
	 * Unknown ids give REMOVE.
	 */
	public static ClanRank getClanRankById(int id) {
		// Id 3 gives LORD; -1 or 5 give REMOVE.
		return id >= 0 && id < values().length ? values()[id] : REMOVE;
	}

	/**
	 * Members may not invite; every rank above MEMBER may.
	 */
	public boolean canRecruit() {
		return isHigher(MEMBER);
	}

	public boolean isHigher(ClanRank other) {
		// Strictly greater, so a rank is never higher than itself.
		return getVal() > other.getVal();
	}
}
