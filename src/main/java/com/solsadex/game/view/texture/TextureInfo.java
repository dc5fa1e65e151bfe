/*
 * Names a range of frames in a pack; SpriteModel adds its frame offset to getPosition, and
 * animations step through getLength frames.
 */
package com.solsadex.game.view.texture;

/**
 * A run of frames of a pack: first frame and frame count.
 */
public class TextureInfo {
	private Pack pack;
	private int position;
	/**
	 * Defaults to a single frame, also for the no-argument constructor, whose pack stays null
	 * until setTexture.
	 */
	private int length = 1;

	public TextureInfo() {
	}

	public TextureInfo(Pack pack) {
		this(pack, 0);
	}

	public TextureInfo(Pack pack, int position) {
		this(pack, position, 1);
	}

	public TextureInfo(Pack pack, int position, int length) {
		setTexture(pack, position, length);
	}

	public void setTexture(Pack pack, int position) {
		setTexture(pack, position, 1);
	}

	/**
	 * Nothing is checked: the pack, position and length are stored as given.
	 */
	public void setTexture(Pack pack, int position, int length) {
		this.pack = pack;
		this.position = position;
		this.length = length;
	}

	public Pack getPack() {
		return pack;
	}

	/** First frame. */
	public int getPosition() {
		return position;
	}

	/** Number of frames. */
	public int getLength() {
		return length;
	}

	@Override
	public String toString() {
		return "TextureInfo(" + pack + ", " + position + ", " + length + ")";
	}
}
