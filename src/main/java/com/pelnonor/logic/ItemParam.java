package com.pelnonor.logic;

public enum ItemParam {
	/**
	 * For weapons, SUBTYPE holds a WeaponType ordinal, since ItemHelper compares it with
	 * weaponType.ordinal().
	 */
	DAMAGE, SPEED, ARMOR, VALUE, SUBTYPE, TWOHAND , LEVEL, PRICE, HP, UNIQUE, RANGE, MANA, DEXTERITY, CRITIC, MOVE_SPEED, REGEN_SPEED, WORK_TYPE, NON_TRADABLE, FOR_RANGED, SPELL_PROTECTION, AMMO  
	//SUBTYPE:
	//IF WEAPON - look if this character can use
	// FOR_RANGED - 1: only for ranged, otherwise only for melee
}
