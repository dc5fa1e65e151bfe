/*
 * Plain record of a craftable item: id, chance and ingredient counts keyed by ingredient item id.
 */
package com.pelnonor.logic;

import java.util.HashMap;

public class CraftedItem {

	public int id;
	public int chance;
	// <item_id, count>
	public HashMap<Integer, Integer> elements = new HashMap<Integer, Integer>();

	public CraftedItem() {
	}

	public CraftedItem(CraftedItem craftedItem) {
		this.id = craftedItem.id;
		this.chance = craftedItem.chance;
		// Shares the same elements map rather than copying it.
		this.elements = craftedItem.elements;
	}
}
