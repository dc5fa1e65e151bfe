/*
 * Loads the item table through ItemLoader once at construction and hands out shared Item instances
 * by id, returning the entry for id 226 when an id is unknown.
 */
package com.pelnonor.logic;

import com.solsadex.game.util.FilesManager;
import com.solsadex.game.util.RandomGenerator;

import java.util.HashMap;

public class ItemManager {

	private ItemLoader itemLoader;
	private HashMap<Integer, Item> items;
    public static final int UNKNOWN_ITEM = 226;

	public ItemManager(FilesManager filesManager, String lang) {
		this.itemLoader = new ItemLoader(filesManager);
		this.items = itemLoader.loadItems(lang);
	}

    /**
     * Loads items without a language
     * @param filesManager
     */
    public ItemManager(FilesManager filesManager) {
        this.itemLoader = new ItemLoader(filesManager);
        // A null language is passed straight to loadItems.
        this.items = itemLoader.loadItems(null);
    }

	public Item createItemById(int id) {
		return items.containsKey(id) ? items.get(id) : items.get(UNKNOWN_ITEM)
                ;
	}

	public Item getRandomItem() {
		// Draws an index below the item count and uses it as a map key.
		int idx = RandomGenerator.nextInt(items.size());
		return items.get(idx);
	}
}
