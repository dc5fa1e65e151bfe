/*
 * Formats a long into the text of its TextLabel, either grouped with commas under Locale.US or
 * plain, then appends the optional suffix. The three public constructors pick a suffix or
 * grouping, never both. The text is bold, coloured by FontType and placed relative to its parent.
 */
package com.solsadex.game.model.ui;

import com.solsadex.game.GameContext;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextInfo;

import java.util.Locale;

/**
 * A number in bold, positioned relative to its parent, with an optional suffix character (e.g.
 * '%', 'k') or with thousands separated ("12,500").
 */
public class Number extends TextLabel {
	private final Character suffix;
	private final boolean grouped;
	private long number;

	public Number(GameContext ctx, V2d position, long number, FontType fontType, int size, TextAlign align) {
		this(ctx, position, number, fontType, size, align, null, false);
	}

	/** @param suffix shown after the number, null for none */
	public Number(GameContext ctx, V2d position, long number, FontType fontType, int size, TextAlign align,
			Character suffix) {
		this(ctx, position, number, fontType, size, align, suffix, false);
	}

	/** @param grouped thousands separated by commas */
	public Number(GameContext ctx, V2d position, long number, FontType fontType, int size, TextAlign align,
			boolean grouped) {
		this(ctx, position, number, fontType, size, align, null, grouped);
	}

	private Number(GameContext ctx, V2d position, long number, FontType fontType, int size, TextAlign align,
			Character suffix, boolean grouped) {
		super(ctx, new TextInfo("", size, fontType.getColor(), "bold", align), position);
		this.suffix = suffix;
		this.grouped = grouped;
		// Overrides the absolute placement that TextLabel sets by default.
		spriteModel.setContainsRelativePositioning(true);
		// Called last, after suffix and grouped are set, because setNumber reads both.
		setNumber(number);
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
		// Locale.US keeps the comma as separator on every device: 12500 grouped shows "12,500", 75
		// with '%' shows "75%", and -3 shows "-3".
		setText((grouped ? String.format(Locale.US, "%,d", number) : String.valueOf(number))
				+ (suffix != null ? suffix.toString() : ""));
	}
}
