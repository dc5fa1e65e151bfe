/*
 * Contract for the level-point window: playables are added and removed, the unspent count is read,
 * and points are spent per factor type id (see RpgFactors).
 */
package com.pelnonor.commons;

import com.solsadex.game.model.Playable;

/**
 * Unspent level points of the hero and the window showing the upgrade buttons.
 */
public interface LevelPoints {
	/**
	 * Shows the playable in the window.
	 */
	Playable add(Playable playable);

	void remove(Playable playable);

	int getLevelPoints();

	/**
	 * @param type the FactorType id
	 */
	void spendLevelPoint(int type, int amount);
}
