package com.belteza.mmo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClanRankTest {

	@Test
	public void ranksOrderRecruitingAndIds() {
		assertEquals(ClanRank.LORD, ClanRank.getClanRankById(ClanRank.LORD.getVal()));
		assertEquals(ClanRank.REMOVE, ClanRank.getClanRankById(99));
		assertFalse(ClanRank.MEMBER.canRecruit());
		assertTrue(ClanRank.MARSHAL.canRecruit());
		assertTrue(ClanRank.DUKE.isHigher(ClanRank.LORD));
		assertFalse(ClanRank.MARSHAL.isHigher(ClanRank.MARSHAL));
	}
}
