/*
 * Holds the drawing state of one playable and lets two modifiers change it: update runs the
 * animation modifier, which steps the frame offset through setTextureNumber, then the position
 * modifier, which moves the shared position vector in place. getTexture and getTextureNumber
 * resolve what to draw, preferring a text over a pack, and getRequestedSize falls back to the
 * natural size. Cell and pixel coordinates convert at 32 pixels per cell.
 */
package com.solsadex.game.view.model;

import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.impl.AnimationModifier;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.Texture;
import com.solsadex.game.view.texture.TextureInfo;

/**
 * What and where a playable draws: a frame of a pack (or a text), its centre position, its size,
 * and the modifiers changing it over time.
 */
public class SpriteModel {
	private TextureInfo textureInfo;
	private TextInfo textInfo;
	/** frame offset inside textureInfo */
	private int textureNumber;
	/**
	 * Final and changed in place, so a vector handed out by getPosition stays in step with the
	 * sprite.
	 */
	private final V2d position;
	private V2d requestedSize;
	private boolean shiftable = true;
	private boolean containsRelativePositioning;
	private Modifier animationModifier;
	private Modifier positionModifier;

	public SpriteModel(TextureInfo textureInfo, V2d position) {
		this(textureInfo, position, true);
	}

	/**
	 * @param position centre in pixels (copied)
	 * @param containsRelativePositioning the position is relative to the parent playable's
	 */
	public SpriteModel(TextureInfo textureInfo, V2d position, boolean containsRelativePositioning) {
		this.textureInfo = textureInfo;
		this.position = new V2d(position);
		this.containsRelativePositioning = containsRelativePositioning;
	}

	public SpriteModel(TextInfo textInfo, V2d position) {
		// The cast selects the TextureInfo constructor; the text then takes precedence in
		// getTexture and getSize.
		this((TextureInfo) null, position);
		this.textInfo = textInfo;
	}

	/** Map cell to map pixels (the cell's lower-left corner). */
	public static V2d toSpriteModelPosition(V2d cell) {
		// For example, cell (2, 3) gives (64, 96).
		return V2d.mul(cell, 32);
	}

	/** Map pixels to the map cell containing them. */
	public static V2d fromSpriteModelPosition(V2d px) {
		// Floor rather than integer division keeps negative pixels in the right cell: -1 px gives
		// cell -1, where -1 / 32 would give 0.
		return new V2d((int) Math.floor(px.getX() / 32.0), (int) Math.floor(px.getY() / 32.0));
	}

	/** Runs the modifiers; a finished position modifier is dropped, a finished animation stays idle. */
	public void update(long now) {
		if (animationModifier != null) {
			animationModifier.update(this, now);
		}
		// The local copy lets a new position modifier installed during m.update survive; only m
		// itself is cleared.
		Modifier m = positionModifier;
		if (m != null) {
			m.update(this, now);
			if (m.isFinished() && positionModifier == m) {
				positionModifier = null;
			}
		}
	}

	/** Texture to draw: the text, else the pack. */
	public Texture getTexture() {
		return textInfo != null ? textInfo : textureInfo == null ? null : textureInfo.getPack();
	}

	public TextInfo getTextInfo() {
		return textInfo;
	}

	public TextureInfo getTextureInfo() {
		return textureInfo;
	}

	public void setTextureInfo(TextureInfo textureInfo) {
		this.textureInfo = textureInfo;
	}

	/** Sets the frame offset inside the texture info (0 = its first frame). */
	public void setTextureNumber(int textureNumber) {
		this.textureNumber = textureNumber;
	}

	/** Pack frame to draw: first frame plus the offset (the first frame if the offset is past the end). */
	public int getTextureNumber() {
		if (textureInfo == null) {
			return textureNumber;
		}
		// For example, position 8 and length 4 with offset 2 give frame 10; offset 5 gives 8.
		return textureInfo.getPosition() + (textureNumber < textureInfo.getLength() ? textureNumber : 0);
	}

	/** Centre in pixels; changing the returned vector moves the sprite. */
	public V2d getPosition() {
		return position;
	}

	public void setPosition(V2d position) {
		// Copies into the existing vector, so a PositionModifier holding it sees the jump and ends
		// its move.
		this.position.setXY(position.getX(), position.getY());
	}

	/** Natural size: the pack cell, or the built text texture. */
	public V2d getSize() {
		if (textInfo != null) {
			return new V2d(textInfo.getWidth(), textInfo.getHeight());
		}
		// No texture info, or one without a pack, gives (0, 0).
		return textureInfo == null || textureInfo.getPack() == null ? new V2d() : textureInfo.getPack().getSize();
	}

	/** Drawn size: the requested one, else the natural size. */
	public V2d getRequestedSize() {
		return requestedSize != null ? requestedSize : getSize();
	}

	/** null draws the natural size. */
	public void setRequestedSize(V2d requestedSize) {
		// Copied, so later changes to the caller's vector do not resize the sprite.
		this.requestedSize = requestedSize == null ? null : new V2d(requestedSize);
	}

	/** True: map content, drawn at position minus the map offset; false: fixed on screen. */
	public boolean isShiftable() {
		return shiftable;
	}

	public void setShiftable(boolean shiftable) {
		this.shiftable = shiftable;
	}

	public boolean isContainsRelativePositioning() {
		return containsRelativePositioning;
	}

	public void setContainsRelativePositioning(boolean containsRelativePositioning) {
		this.containsRelativePositioning = containsRelativePositioning;
	}

	public Modifier getAnimationModifier() {
		return animationModifier;
	}

	public void setAnimateModifier(AnimationModifier animationModifier) {
		this.animationModifier = animationModifier;
	}

	public Modifier getPositionModifier() {
		return positionModifier;
	}

	public void setPositionModifier(Modifier positionModifier) {
		this.positionModifier = positionModifier;
	}
}
