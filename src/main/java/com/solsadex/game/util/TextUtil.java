/*
 * Word-wraps text for display: existing newlines split it into paragraphs, each is wrapped on its
 * own, and the results are joined again with newlines.
 */
package com.solsadex.game.util;

import java.util.Locale;

/**
 * Text layout helpers.
 */
public class TextUtil {

	/**
	 * Breaks text into lines of at most max characters joined by "\n", keeping existing line
	 * breaks. Lines break between words; a word longer than a line is cut. Japanese and Chinese,
	 * written without spaces, break between any two characters.
	 */
	public static String wrapText(String text, int max, Locale locale) {
		String lang = locale == null ? "" : locale.getLanguage();
		// For ja and zh, a word that does not fit continues on the current line after a space and
		// is cut at max, instead of starting a new line.
		boolean anyChar = lang.equals("ja") || lang.startsWith("zh");
		StringBuilder out = new StringBuilder();
		StringBuilder line = new StringBuilder();
		// The limit of -1 keeps trailing empty strings, so text ending in a newline still ends in
		// one.
		String[] paragraphs = text.split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			if (p > 0) {
				out.append('\n');
			}
			for (String word : paragraphs[p].split(" ")) {
				if (word.length() == 0) {
					continue;
				}
				// For example, "ab cd ef" with max 5 gives "ab cd\nef": 2 + 1 + 2 fits, but 5 + 1
				// + 2 does not.
				if (line.length() > 0 && line.length() + 1 + word.length() <= max) {
					line.append(' ').append(word);
					continue;
				}
				if (line.length() > 0) {
					if (anyChar && line.length() + 1 < max) {
						line.append(' ');
					} else {
						out.append(line).append('\n');
						line.setLength(0);
					}
				}
				for (int i = 0; i < word.length(); i++) {
					if (line.length() >= max) {
						out.append(line).append('\n');
						line.setLength(0);
					}
					line.append(word.charAt(i));
				}
			}
			out.append(line);
			line.setLength(0);
		}
		return out.toString();
	}
}
