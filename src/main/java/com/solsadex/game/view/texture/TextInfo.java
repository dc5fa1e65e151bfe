/*
 * Keeps the look of a text together with its upload bookkeeping from Texture. Setters for what is
 * drawn call changed, which turns LOADED into RELOAD so the texture is rebuilt; setSize,
 * setPrivateData and the state setters do not. Font and size are final, so a different font or
 * size needs a new TextInfo.
 */
package com.solsadex.game.view.texture;

import com.solsadex.game.view.model.TextureState;

/**
 * A text drawn into its own texture. Colours are ARGB; a background or border colour of 0 draws
 * none. Changing what is drawn asks TextureManager to build the texture again.
 */
public class TextInfo implements Texture {
	private String text;
	private final int fontSize;
	private int color;
	private final String font;
	private TextAlign align;
	private boolean vCentered;
	private int backgroundColor;
	private int borderColor;

	private int privateData;
	private TextureState loaded = TextureState.UNLOADED;
	/**
	 * -1 until the first draw records a time.
	 */
	private long lastUseTime = -1;
	private int width;
	private int height;

	public TextInfo(String text, int fontSize, int color) {
		this(text, fontSize, color, null, TextAlign.LEFT);
	}

	/**
	 * @param font null for the default font, "bold" for the bold default, else fonts/&lt;font&gt;.ttf
	 */
	public TextInfo(String text, int fontSize, int color, String font, TextAlign align) {
		this.text = text;
		this.fontSize = fontSize;
		this.color = color;
		this.font = font;
		this.align = align;
	}

	/** A loaded texture is marked for rebuilding. */
	private void changed() {
		// UNLOADED and RELOAD stay as they are: an unbuilt texture will be built from the current
		// values anyway.
		if (loaded == TextureState.LOADED) {
			loaded = TextureState.RELOAD;
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// Setting the same text costs no rebuild; a null text throws NullPointerException here.
		if (!text.equals(this.text)) {
			this.text = text;
			changed();
		}
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		if (color != this.color) {
			this.color = color;
			changed();
		}
	}

	public int getFontSize() {
		return fontSize;
	}

	public String getFont() {
		return font;
	}

	public TextAlign getAlign() {
		return align;
	}

	public void setAlign(TextAlign align) {
		// Unlike setText and setColor, this setter and the next ones mark a rebuild even when the
		// value is unchanged.
		this.align = align;
		changed();
	}

	public boolean isVCentered() {
		return vCentered;
	}

	public void setVCentered(boolean vCentered) {
		this.vCentered = vCentered;
		changed();
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		changed();
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
		changed();
	}

	/** Size of the built texture (padded to powers of two), set by TextureManager. */
	public void setSize(int width, int height) {
		// Does not call changed: recording the built size is not a change to what is drawn.
		this.width = width;
		this.height = height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getPrivateData() {
		return privateData;
	}

	@Override
	public void setPrivateData(int privateData) {
		this.privateData = privateData;
	}

	@Override
	public TextureState isLoaded() {
		return loaded;
	}

	@Override
	public void setLoaded(TextureState loaded) {
		this.loaded = loaded;
	}

	@Override
	public long getLastUseTime() {
		return lastUseTime;
	}

	@Override
	public void setLastUseTime(long lastUseTime) {
		this.lastUseTime = lastUseTime;
	}

	@Override
	public String toString() {
		// privateData shows which texture the text holds, 0 while it is unloaded.
		return "TextInfo(" + text + ", " + fontSize + ", " + privateData + ")";
	}
}
