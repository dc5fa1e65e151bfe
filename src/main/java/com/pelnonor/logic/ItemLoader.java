/*
 * Builds an id-to-Item map in two passes: the base list creates every Item, then an optional
 * translation list renames the items it knows by id. Both passes go through readLines, which
 * splits tab fields and drops comment and blank lines. A duplicate id keeps the last line.
 */
package com.pelnonor.logic;

import com.solsadex.game.util.FilesManager;
import com.solsadex.game.util.IOUtil;
import com.solsadex.game.util.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the item definitions from items.list (UTF-8), one item a line, tab separated:
 * id, texture position, ItemType name, name, params as NAME:value comma list (ItemParam names,
 * may be empty), description (may be empty). Lines starting with # are comments.
 * A language's translations/<lang>/items.list, lines "id TAB name [TAB description]", overrides
 * the names and descriptions it has.
 */
public class ItemLoader {

	private FilesManager filesManager;

	public ItemLoader(FilesManager filesManager) {
		this.filesManager = filesManager;
	}

	/**
	 * @param lang
	 *            language file name (LogicGS.getLanguageFile), null or empty for the default names
	 */
	public HashMap<Integer, Item> loadItems(String lang) {
		HashMap<Integer, Item> items = new HashMap<Integer, Item>();
		for (String[] f : readLines(LogicGS.ITEMS_LIST_FILE)) {
			HashMap<ItemParam, Integer> params = new HashMap<ItemParam, Integer>();
			// split drops trailing empty fields, so a line ending in empty params and description
			// has only four fields; an empty params field splits into one empty string, which is
			// skipped below.
			if (f.length > 4) {
				for (String param : f[4].split(",")) {
					if (param.length() > 0) {
						String[] p = param.split(":");
						// An unknown param name or a value that is not a number throws and stops
						// the whole load; e.g. X:3,Y:1 maps X to 3 and Y to 1.
						params.put(ItemParam.valueOf(p[0]), Integer.parseInt(p[1]));
					}
				}
			}
			int id = Integer.parseInt(f[0]);
			items.put(id, new Item(id, Integer.parseInt(f[1]), ItemType.valueOf(f[2]), f[3], params,
					f.length > 5 ? f[5] : ""));
		}
		if (lang != null && lang.length() > 0) {
			for (String[] f : readLines(LogicGS.TRANSLATIONS_DIR + lang + "/" + LogicGS.ITEMS_LIST_FILE)) {
				Item item = items.get(Integer.parseInt(f[0]));
				// Translation lines for ids that are not in the base list are ignored.
				if (item != null) {
					item.setName(f[1]);
					if (f.length > 2) {
						item.setDescription(f[2]);
					}
				}
			}
		}
		return items;
	}

	/**
	 * The tab-split lines of an asset, without comments and blank lines; none if it is missing.
	 */
	private List<String[]> readLines(String path) {
		List<String[]> lines = new ArrayList<String[]>();
		InputStream is = filesManager.openAssetsInputStream(path);
		if (is == null) {
			return lines;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.length() > 0 && !line.startsWith("#")) {
					lines.add(line.split("\t"));
				}
			}
		} catch (IOException e) {
			// The lines read before the error are still returned.
			L.error(this, "cannot read " + path, e);
		} finally {
			IOUtil.closeQuietly(br);
			// Closing the stream as well covers the case where the reader was never created.
			IOUtil.closeQuietly(is);
		}
		return lines;
	}
}
