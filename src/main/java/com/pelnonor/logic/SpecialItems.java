/*
 * Each constant carries its items.list id, the key ItemLoader uses for its Items.
 */
package com.pelnonor.logic;

/**
 * Items with a fixed id in items.list (clan building upgrade costs).
 */
public enum SpecialItems {
	PLANK(100), STONE(101);

	public final int id;

	private SpecialItems(int id) {
		this.id = id;
	}
}
