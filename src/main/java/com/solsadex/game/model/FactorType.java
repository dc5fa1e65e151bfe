/*
 * Registers every factor it constructs in a static id map, so getFactor can find a factor by its
 * numeric id. A later factor with the same id replaces the earlier one in the map.
 */
package com.solsadex.game.model;

import java.util.HashMap;

/**
 * A character factor. The id is the level point type sent to the server, the name the
 * NotificationsManager key of its label. Every factor registers itself by id.
 */
public class FactorType {
	/**
	 * Must be declared before DAMAGE, because static fields initialize in order and the
	 * constructor writes into this map.
	 */
	private static final HashMap<Integer, FactorType> FACTORS = new HashMap<Integer, FactorType>();
	public static final FactorType DAMAGE = new FactorType(0, "damage");

	private final int id;
	private final String name;

	public FactorType(int id, String name) {
		this.id = id;
		this.name = name;
		FACTORS.put(id, this);
	}

	/** The factor with this id, null if none. */
	public static FactorType getFactor(int id) {
		return FACTORS.get(id);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
