/*
 * Reads the building list asset once, at construction, into a map from building id to its
 * functions and parameters, which getInfo and getAvailableBuildings then serve. Each line holds an
 * id, a tab, then space-separated function tokens; a token may add a colon and comma-separated
 * parameters, e.g. NAME:5,10 gives NAME with ["5", "10"]. A bad token is skipped, while a bad line
 * stops loading and keeps the entries read so far.
 */
package com.belteza.mmo.network;

import com.pelnonor.logic.LogicGS;
import com.solsadex.game.util.FilesManager;
import com.solsadex.game.util.IOUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ClanBuildingsInfoLoader {
	
	private HashMap<Integer, ClanBuildingInfo> buildingFunctions = new HashMap<Integer, ClanBuildingInfo>();
	
	public ClanBuildingsInfoLoader(FilesManager manager) {
		load(manager);
	}
	
	/**
	 * Returns null if it is not available
	 */
	public ClanBuildingInfo getInfo(int id) {
		// Ids that were not in the file, or whose line failed to parse, give null.
		return buildingFunctions.get(id);
	}
	
	
	public void load(FilesManager manager) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(manager.openAssetsInputStream(LogicGS.BUILDING_LIST_FILE), "UTF-8"));
			
			String strLine;
			
			while ((strLine = br.readLine()) != null)   {
				final String[] line = strLine.split("\t");
				
				final Integer buildingId = Integer.valueOf(line[0]);
				// A line with no tab makes line[1] throw, which ends the whole load through the
				// outer catch.
				final String[] functions = line[1].split(" ");
				
				final ArrayList<BuildingFunction> bfunctions = new ArrayList<BuildingFunction>();
				final HashMap<BuildingFunction, ArrayList<String>> parameters = new HashMap<BuildingFunction, ArrayList<String>>();
				
				for (int i = 0; i < functions.length; i++) {
					try {
						String functionName = functions[i];
						String[] params = null;
						if (functionName.contains(":")) {
							final String[] fun = functions[i].split(":");
							functionName = fun[0];
							params = fun[1].split(",");
						}
						// valueOf throws on a name that is not a BuildingFunction constant; the
						// inner catch then drops just that token.
						final BuildingFunction bf = BuildingFunction.valueOf(functionName);
						
						bfunctions.add(bf);
						
						if (params != null) {
							parameters.put(bf, new ArrayList<String>(Arrays.asList(params)));
						}
					} catch (Exception e) {
					}
				}
				
				ClanBuildingInfo info = new ClanBuildingInfo();
				info.functions = bfunctions;
				info.parameters = parameters;
				
				// A repeated id replaces the earlier entry, and calling load again adds to the
				// existing map.
				buildingFunctions.put(buildingId, info);
				
			}
		} catch (Exception e) {
		} finally {
			IOUtil.closeQuietly(br);
		}
	}
	
	public ArrayList<Integer> getAvailableBuildings() {
		// Returns a copy, so callers can't change the map; the order is the HashMap's, not the
		// file's.
		return new ArrayList<Integer>(this.buildingFunctions.keySet());
	}

}
