/*
 * Plain record of one terrain picture in a big tile: terrain kind, sub-image, cell position and a
 * transformation code. Its fields stay non-final so a serializer can fill an instance made by the
 * empty constructor.
 */
package com.solsadex.game.model;

import com.solsadex.game.util.V2d;

/**
 * One terrain picture placed in a big tile. Sent by the server in PacketUpdateTails, so it keeps
 * plain fields and a no-arg constructor for Kryo.
 */
public class Tile {
	private byte terrain;
	private byte subtype;
	/** cell (32 px) inside the big tile, y counted from the bottom */
	private V2d position;
	/** 0 none, 1-3 rotate n*90 degrees, 4 mirror X, 5 mirror Y */
	private int transformation;

	/**
	 * Leaves every field at its default value, to be filled in by deserialization.
	 */
	public Tile() {
	}

	public Tile(byte terrain, byte subtype, V2d position, int transformation) {
		this.terrain = terrain;
		this.subtype = subtype;
		this.position = position;
		this.transformation = transformation;
	}

	public byte getTerrain() {
		return terrain;
	}

	public byte getSubtype() {
		return subtype;
	}

	public V2d getPosition() {
		return position;
	}

	public int getTransformation() {
		return transformation;
	}
}
