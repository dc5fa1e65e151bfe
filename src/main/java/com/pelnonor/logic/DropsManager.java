/*
 * Loads per-entity drop tables from the drop list at construction and answers two questions about
 * them: which item ids an entity drops on one roll, given the player's finished quests, and what
 * chance each item has. Each Drop pairs a chance, checked against a draw from
 * RandomGenerator.nextInt(1000), with optional quest conditions where zero means no condition. The
 * game type must be set before construction for the RPG probability floor to apply.
 */
package com.pelnonor.logic;

import com.solsadex.game.GameContext;
import com.solsadex.game.util.IOUtil;
import com.solsadex.game.util.L;
import com.solsadex.game.util.RandomGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class DropsManager {
	private HashMap<Integer, ArrayList<Drop>> dropItems = new HashMap<Integer, ArrayList<Drop>>();

	public DropsManager(GameContext ctx) {

		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(
					ctx.getFilesManager().openAssetsInputStream(LogicGS.DROP_LIST_FILE)));

			String strLine;

			while ((strLine = br.readLine()) != null) {
				// Line format: entity id, a tab, then space-separated probability:itemId pairs
				// with an optional third part finishedQuest-notFinishedQuest.
				String[] l = strLine.split("\t");

				int entityId = Integer.valueOf(l[0].toString());
				// A repeated entity id replaces its earlier list.
				dropItems.put(entityId, new ArrayList<Drop>());

				String[] items = l[1].split(" ");
				for (int i = 0; i < items.length; i++) {
					String[] pair = items[i].split(":");
					int probability = Integer.valueOf(pair[0]);
					int itemId = Integer.valueOf(pair[1]);
					int finishedQuest = 0;
					int notFinishedQuest = 0;
					
					if(LogicGS.gameType == GAME.RPG && probability < 10) {
						probability = 10;
					}


					if (pair.length > 2) {
						String[] questIds = pair[2].split("-");
						finishedQuest = Integer.valueOf(questIds[0]);
						if(questIds.length > 1) {
							notFinishedQuest = Integer.valueOf(questIds[1]);
						}
					}
					
					Drop drop = new Drop(probability, itemId, finishedQuest, notFinishedQuest);
					dropItems.get(entityId).add(drop);
				}
			}
		} catch (IOException err) {
			// Only IOException is caught; a bad number throws NumberFormatException out of the
			// constructor.
			err.printStackTrace();
			L.error(this, "exception", err);
		} finally {
			IOUtil.closeQuietly(br);
		}
	}

	public ArrayList<Integer> getDropForEntity(int entityId, ArrayList<Integer> finishedQuests) {
		ArrayList<Integer> drops = new ArrayList<Integer>();
		if (dropItems.containsKey(entityId)) {
			ArrayList<Drop> entityDrops = dropItems.get(entityId);
			for (int i = 0; i < entityDrops.size(); i++) {
				Drop drop = entityDrops.get(i);
				// An item already added is skipped, but a duplicate entry still rolls if the
				// earlier one failed. Example: chance 250 with a draw of 300 fails; finishedQuest
				// 5 needs 5 in finishedQuests, notFinishedQuest 7 needs 7 absent.
				if (!drops.contains(drop.getItemId())
						&& drop.getChance() > RandomGenerator.nextInt(1000) &&
						(drop.getFinishedQuest() <= 0 || finishedQuests.contains(drop.getFinishedQuest()))
						&& (drop.getNotFinishedQuest() <= 0 || !finishedQuests.contains(drop.getNotFinishedQuest())))
					drops.add(drop.getItemId());
			}
			return drops;
		} else {
			return drops;
		}
	}

	//key - itemId, value - dropChance
	public HashMap<Integer, Integer> getDropChancesForEntity(int entityId) {
		HashMap<Integer, Integer> dropsChance = new HashMap<Integer, Integer>();
		ArrayList<Drop> entityDrops = dropItems.get(entityId);
		if (entityDrops != null) {
			for (int i = 0; i < entityDrops.size(); i++) {
				Drop drop = entityDrops.get(i);
				// The first entry per item id wins; quest conditions are ignored here.
				if (!dropsChance.containsKey(drop.getItemId())) {
					dropsChance.put(drop.getItemId(), drop.getChance());
				}
			}
			return dropsChance;
		} else {
			return dropsChance;
		}
	}
	
	class Drop {
		private int chance;
		private int itemId;
		private int finishedQuest;
		private int notFinishedQuest;

		public Drop(int chance, int itemId, int finishedQuest, int notFinishedQuest) {
			this.chance = chance;
			this.itemId = itemId;
			this.finishedQuest = finishedQuest;
			this.notFinishedQuest = notFinishedQuest;
		}

		public int getChance() {
			return chance;
		}

		public int getItemId() {
			return itemId;
		}

		public int getFinishedQuest() {
			return finishedQuest;
		}

		public int getNotFinishedQuest() {
			return notFinishedQuest;
		}
	}
}
