/*
 * Names the unit states; getName lower-cases the constant with Locale.US so the texture name does
 * not change with the device's locale.
 */
package com.solsadex.game.model.entities;

import com.solsadex.game.model.UnitState;

import java.util.Locale;

/**
 * The unit states; the name is the texture base name ("stop", "walk", ...).
 */
public enum UnitStateDefinitions implements UnitState {
	STOP, WALK, ATTACK, DEATH, SPELL;

	public String getName() {
		return name().toLowerCase(Locale.US);
	}
}
