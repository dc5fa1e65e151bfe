/*
 * Holds the fixed parameters of one sprite-sheet animation: which sheet, how it is cut, how many
 * frames play for how long, and where it sits relative to its owner; every field is final and only
 * read back.
 */
package com.solsadex.game;

import com.solsadex.game.util.V2d;

/**
 * One line of animations.list: the sheet textures/animations/&lt;name&gt;.png cut into cells of
 * size, its frame count and frame time, and the offset of the animation from its owner.
 */
public class Animation {
	private final String name;
	private final V2d size;
	private final int length;
	private final int frameLength;
	private final V2d position;

	public Animation(String name, V2d size, int length, int frameLength, V2d position) {
		this.name = name;
		this.size = size;
		this.length = length;
		this.frameLength = frameLength;
		// The vectors are stored as given, without copying them.
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public V2d getSize() {
		return size;
	}

	public int getLength() {
		return length;
	}

	public int getFrameLength() {
		return frameLength;
	}

	public V2d getPosition() {
		return position;
	}
}
