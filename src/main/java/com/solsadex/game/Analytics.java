/*
 * Reports each finished game to the debug log, with whether it was won and on which level.
 */
package com.solsadex.game;

// Stand-in for the analytics service, which is not rebuilt: it only logs.

import com.solsadex.game.util.L;

public class Analytics {
	public void trackGameEnd(boolean won, String levelName) {
		L.d(this, "game end, won=" + won + ", level=" + levelName);
	}
}
