/*
 * Declares the RPG factors as static FactorType constants. Calling init forces the class to load,
 * which creates them, and then confirms that each id still maps to its own instance.
 */
package com.pelnonor.logic;

import com.solsadex.game.model.FactorType;

/**
 * Factors of the RPG rules besides FactorType.DAMAGE (id 0). The id is the level point type sent
 * to the server; the name is the notification key of its label.
 */
public class RpgFactors {
	public static final FactorType ARMOR = new FactorType(1, "armor");
	public static final FactorType DEXTERITY = new FactorType(2, "dexterity");
	public static final FactorType MAX_MANA = new FactorType(3, "mana");

	/**
	 * Creates the factors (FactorType registers each by id for getFactor) and checks that no
	 * other factor took their ids.
	 */
	public static void init() {
		for (FactorType factor : new FactorType[] { FactorType.DAMAGE, ARMOR, DEXTERITY, MAX_MANA }) {
			// A mismatch means another FactorType holds this id, so a lookup by it would return
			// the wrong factor.
			if (FactorType.getFactor(factor.getId()) != factor)
				throw new IllegalStateException("Factor id " + factor.getId() + " is taken by another factor");
		}
	}
}
