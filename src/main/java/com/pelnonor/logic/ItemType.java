/*
 * Lists item categories; canWearIt marks the nine equippable ones true and all others, including
 * EMPTY, false.
 */
package com.pelnonor.logic;

public enum ItemType {
	EMPTY, WEAPON, ARROWS, GOLD, ARMOR, SHIELD, HELMET, RING, TROPHY, POTION, QUEST, SPELL, AMULET, TOOL, ELEMENT, BEAST, BOOTS, GLOVES, PANTS, FOOD;
	
	public boolean canWearIt() {
		boolean canWear;
		switch (this) {			
			case WEAPON:
			case ARMOR:
			case SHIELD:
			case HELMET:
			case RING:
			case AMULET:
			case BOOTS:
			case GLOVES:
			case PANTS:
				canWear = true;
				break;
			default:
				canWear = false;
				break;
		}
		return canWear;
	}
}
