/*
 * Reads the crafting list once at construction into two maps: recipes by item id and item ids by
 * category name. Callers then fetch one recipe with getItem or a list by category with getItems,
 * which in RPG mode widens each of the two base categories with its high tier. The game type must
 * be set before construction for the RPG chance floor in loadItems to apply.
 */
package com.pelnonor.logic;

import com.solsadex.game.GameContext;
import com.solsadex.game.util.IOUtil;
import com.solsadex.game.util.L;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class Crafting {

	private HashMap<Integer, CraftedItem> items = new HashMap<Integer, CraftedItem>();
	private HashMap<String, ArrayList<Integer>> categories = new HashMap<String, ArrayList<Integer>>();

	private GameContext ctx;

	public Crafting(GameContext ctx) {
		this.ctx = ctx;
		loadItems();
	}

	public ArrayList<CraftedItem> getItems(ArrayList<String> category) {
		if(LogicGS.gameType == GAME.RPG) {
			//modify categories
			ArrayList<String> newcategory = new ArrayList<String>();
			// Example: in RPG mode [normal, tools] becomes [normal, normal_high]; names other than
			// magic and normal are dropped.
			if(category.contains("magic")) {
				newcategory.add("magic");
				newcategory.add("magic_high");
			}
			if(category.contains("normal")) {
				newcategory.add("normal");
				newcategory.add("normal_high");
			}
			category = newcategory;
		}
		ArrayList<CraftedItem> craftItems = new ArrayList<CraftedItem>();

		for (int k = 0; k < category.size(); k++) {
			// Each requested name must exist in categories, or itemIds is null and the inner loop
			// throws.
			ArrayList<Integer> itemIds = categories.get(category.get(k));
			for (int i = 0; i < itemIds.size(); i++) {
				craftItems.add(items.get(itemIds.get(i)));
			}
		}
		return craftItems;
	}

	private void loadItems() {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(ctx
					.getFilesManager().openAssetsInputStream(LogicGS.CRAFT_LIST_FILE)));

			String strLine;

			while ((strLine = br.readLine()) != null) {
				// Line format: comma-separated categories, id, chance, then ingredient id:count
				// pairs, all separated by single spaces.
				String[] line = strLine.split(" ");
				String[] itemCategories = line[0].split(",");
				int id = Integer.parseInt(line[1]);
				int chance = Integer.parseInt(line[2]);
				if (LogicGS.gameType == GAME.RPG && chance < 200) {
					chance = 200;
				}

				CraftedItem craftedItem = new CraftedItem();
				craftedItem.id = id;
				craftedItem.chance = chance;
				craftedItem.elements = new HashMap<Integer, Integer>();

				for (int i = 3; i < line.length; i++) {
					String[] el = line[i].split(":");
					craftedItem.elements.put(Integer.valueOf(el[0]),
							Integer.valueOf(el[1]));
				}
				items.put(id, craftedItem);

				for (int i = 0; i < itemCategories.length; i++) {
					String category = itemCategories[i];
					if (!categories.containsKey(category)) {
						categories.put(category, new ArrayList<Integer>());
					}
					categories.get(category).add(id);
				}
			}
		} catch (Exception err) {
			// A malformed line ends loading; recipes read before it stay in both maps.
			L.error(this, "Error loading crafting items", err);
			err.printStackTrace();
		} finally {
			IOUtil.closeQuietly(br);
		}
	}

	public CraftedItem getItem(int itemId) {
		return items.get(itemId);
	}
}
