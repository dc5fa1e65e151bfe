/*
 * Placeholder ItemView for an empty slot, built on an EMPTY-type item with blank strings and a
 * shared empty param map.
 */
package com.pelnonor.commons;

import com.pelnonor.logic.Item;
import com.pelnonor.logic.ItemParam;
import com.pelnonor.logic.ItemType;
import com.solsadex.game.GameContext;

import java.util.HashMap;

public class EmptyItem extends ItemView {
	private static final HashMap<ItemParam, Integer> params = new HashMap<ItemParam, Integer>();

	public EmptyItem(GameContext gameContext) {
		super(gameContext, new Item(0, 0, ItemType.EMPTY, "", params, ""), true);
		// Clears the drawables the parent added, so nothing is drawn.
		playables.clear();
	}

	public ItemType getType() {
		return ItemType.EMPTY;
	}
}
