/*
 * Game item holding display data and a map of numeric parameters; comparison, ordering and
 * equality rest only on the id.
 */
package com.pelnonor.logic;

import java.util.HashMap;

public class Item implements Comparable<Item> {

	private int id;
	private int texturePosition;
	private ItemType type;
	private String name;
	private HashMap<ItemParam, Integer> params = new HashMap<ItemParam, Integer>();
	private String description;
	private static final int UNKNOWN_ITEM_ID = 226;

	public Item(int id, int texturePosition, ItemType type, String name,
			HashMap<ItemParam, Integer> params, String description) {
		this.id = id;
		this.texturePosition = texturePosition;
		this.type = type;
		this.name = name;
		this.params = params;
		this.description = description;
	}

	@Override
	public Item clone() {
		// The copy shares the same params map.
		return new Item(id, texturePosition, type, name, params, description);
	}

	public int getId() {
		return id;
	}

	public int getCount() {
		return 1;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void useIt() {
	}

	public ItemType getType() {
		return type;
	}

	public int getParam(ItemParam param) {
		// Check hasParam first: a missing key unboxes null and throws NullPointerException.
		return params.get(param);
	}

	public boolean hasParam(ItemParam param) {
		return params.containsKey(param);
	}

	public int compareTo(final Item o) {
		// Orders ascending by id: ids 3 and 7 give -4.
		return this.getId() - o.getId();
	}

	public int getTexturePosition() {
		return texturePosition;
	}

	public boolean exists() {
		// Items resolved to the fallback id 226 report false.
		return id != UNKNOWN_ITEM_ID;
	}

	@Override
	public boolean equals(Object object) {
		// Matches on id alone, so a renamed copy still equals the original.
		return ((Item) object).getId() == getId();
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setName(String name) {
		this.name = name;
	}
}
