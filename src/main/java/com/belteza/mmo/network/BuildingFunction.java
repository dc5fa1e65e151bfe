/*
 * Three building functions; only the constant names carry meaning.
 */
package com.belteza.mmo.network;

/**
 * What a clan building offers its owners; names are the tokens of buildings.list.
 */
public enum BuildingFunction {
	CRAFT,
	STORE,
	TRAIN
}
