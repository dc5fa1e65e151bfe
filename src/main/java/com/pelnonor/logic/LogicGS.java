/*
 * Shared game-wide settings: the mutable gameType that Crafting and DropsManager read, asset list
 * file names, timing and size constants, and the supported languages. Its helpers map a language
 * code to a supported Locale, a Locale to a translation file name, and a tool plus skill level to
 * a work time.
 */
package com.pelnonor.logic;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LogicGS {


	public static GAME gameType;

	public static final String ITEMS_LIST_FILE = "items.list";
	public static final String CHESTS_LIST_FILE = "chests.list";
	public static final String TERRAIN_LIST_FILE = "terrain.list";
	public static final String BUILDING_LIST_FILE = "buildings.list";
	public static final String PORTALS_LIST_FILE = "portals.list";
	public static final String DROP_LIST_FILE = "drop.list";
	public static final String SIGNS_LIST_FILE = "signs.list";
	public static final String OVERGROUNDS_LIST_FILE = "overgrounds.list";
	public static final String CRAFT_LIST_FILE = "craft.list";

	public static final int BIG_TILE_SIZE = 16;

	public static final long DROP_ITEM_TIME = 60000; // ms

	public static final long TUTORIAL_DELAY = 8000; // ms
	public static final int BACKPACK_CAPACITY = 20;

	public static String TRANSLATIONS_DIR = "translations/";
	public static String QUESTS_DIR = "quests/";
	public static List<Locale> SUPPORTED_LANGUAGES = Arrays.asList(new Locale("en"),
			new Locale("ru"), new Locale("pl"), new Locale("hu"), new Locale("de"),
			new Locale("es"), new Locale("pt"), new Locale("sr"), new Locale("fr"),
			new Locale("uk"), new Locale("fi"), new Locale("ja"), new Locale("it"),
			new Locale("tr"), new Locale("zh", "CN"), new Locale("zh", "TW"), new Locale("nl"));

	/**
	 * English, the first entry, is the fallback of getLocale.
	 */
	public static final Locale DEFAULT_LANG = SUPPORTED_LANGUAGES.get(0);

	public static Locale getLocale(final String lang) {
		// Example: zh_TW matches language and country; fr matches language only; fr_FR finds no
		// locale with country FR and returns English.
		String[] lc = lang.split("_");
		for (int j = 0; j < SUPPORTED_LANGUAGES.size(); j++) {
			if (lc.length == 2) {
				if (SUPPORTED_LANGUAGES.get(j).getLanguage()
						.equals(lc[0]) && SUPPORTED_LANGUAGES.get(j).getCountry()
						.equals(lc[1])) {
					return SUPPORTED_LANGUAGES.get(j);
				}
			} else {
				if (SUPPORTED_LANGUAGES.get(j).getLanguage().equals(lang)) {
					return SUPPORTED_LANGUAGES.get(j);
				}
			}
		}
		return DEFAULT_LANG;
	}

	public static int getToolFrequency(Item tool, int skillLevel) {
		// The tool must have SPEED. Example: speed 3, skill 2 gives 60000 - 12000 - 14000 = 34000
		// ms, never below 20000.
		int time = 60000 - (tool.getParam(ItemParam.SPEED) * 4000)
				- (skillLevel * 7000);
		if(time < 20000) time = 20000;
		return time;
	}

	public static boolean wideCharacters(String lang) {
		return lang.equals("ja") || lang.startsWith("zh");
	}

	public static String getLanguageFile(Locale locale) {
		// Any zh country other than CN maps to zh_TW.
		return locale.getLanguage().equals("zh") ? ((locale.getCountry()
				.equals("CN")) ? "zh_CN" : "zh_TW") : locale
				.getLanguage();
	}

}
