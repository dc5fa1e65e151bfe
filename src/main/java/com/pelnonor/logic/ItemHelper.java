package com.pelnonor.logic;

public class ItemHelper {

	/**
	 * Checks if item is for specified class type 
	 * @param weaponType character weapon class type
	 * @param item item to check
	 * @return true if the item suits the class
	 */
	public static boolean isForCharacterClass(WeaponType weaponType, Item item) {
		boolean result = false;
		// Mana items are for wand users only. A weapon's SUBTYPE must equal the weapon type's
		// ordinal, so WeaponType order matters.
		if ((!item.hasParam(ItemParam.MANA) || weaponType
				.equals(WeaponType.WAND)) && // only wand users can use mana items
		    ((item.getType() != ItemType.WEAPON || item
				.getParam(ItemParam.SUBTYPE) == weaponType.ordinal()))) {

			// Wand users also cannot wear armor, helmets or pants without mana, nor any shield.
			if (weaponType.equals(WeaponType.WAND)) {
				if (item.getType() == ItemType.ARMOR
						&& !item.hasParam(ItemParam.MANA))
					return result;
				if (item.getType() == ItemType.HELMET
						&& !item.hasParam(ItemParam.MANA))
					return result;
				if (item.getType() == ItemType.PANTS
						&& !item.hasParam(ItemParam.MANA))
					return result;
				if (item.getType() == ItemType.SHIELD)
					return result;
			}
			// FOR_RANGED 1 limits the item to wand and bow users; any other value limits it to
			// everyone else.
			if (item.hasParam(ItemParam.FOR_RANGED)) {
				int onlyRanged = item.getParam(ItemParam.FOR_RANGED);
				if (onlyRanged == 1) { // only for ranged items
					if (!weaponType.equals(WeaponType.WAND)
							&& !weaponType.equals(WeaponType.BOW)) {
						return result;
					}
				} else { // only for melee items
					if (weaponType.equals(WeaponType.WAND) || weaponType.equals(WeaponType.BOW)) {
						return result;
					}
				}
			}
			result = true;
		}
		return result;
	}

	public static boolean checkLevelRequirement(Item item, int characterLevel) {
		return !item.hasParam(ItemParam.LEVEL) || item.getParam(ItemParam.LEVEL) <= characterLevel;

	}

	public static int getWeaponFrequency(Item weapon) {
		// SPEED defaults to 5, and each point above 4 takes off 100. Speed 6 gives 800, and no
		// speed gives 900.
		int frequency = 1000 - ((weapon.hasParam(ItemParam.SPEED) ? weapon
				.getParam(ItemParam.SPEED) : 5) - 4) * 100;
		return frequency;

	}
}
