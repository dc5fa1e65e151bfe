/*
 * Holds the client's view of a clan, with members and ranks as parallel lists matched by index. A
 * member missing from the list, or a null list, gets ClanRank.REMOVE, and exists() is true only
 * when the player's own name is listed.
 */
package com.solsadex.game;

import com.belteza.mmo.network.ClanRank;

import java.util.ArrayList;

public class ClanClientInfo {
	
	public String fullName;
	public String shortName;
	public long gold;
	public ArrayList<String> members;
	public ArrayList<Integer> ranks;
	
	private String playerName;

	public ClanClientInfo(String playerName) {
		this.playerName = playerName;
	}
	
	public ClanClientInfo() { }
	
	public ClanRank getClanRank(String member) {
		int index = members != null ? members.indexOf(member) : -1;
		return index != -1 ? ClanRank.getClanRankById(ranks.get(index)) : ClanRank.REMOVE;
	}

	public long getGold() {
		return gold;
	}

	public boolean exists() {
		return members != null && members.contains(playerName);
	}

	public ClanRank getMyClanRank() {
		return getClanRank(playerName);
	}

	public Object getPlayerName() {
		return playerName;
	}

}
