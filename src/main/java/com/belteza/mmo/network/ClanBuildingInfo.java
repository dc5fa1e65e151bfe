/*
 * Holds a clan building's functions and, for functions that had any, their string parameters.
 */
package com.belteza.mmo.network;

import java.util.ArrayList;
import java.util.HashMap;

public class ClanBuildingInfo {

	public ArrayList<BuildingFunction> functions = new ArrayList<BuildingFunction>();
	public HashMap<BuildingFunction, ArrayList<String>> parameters = new HashMap<BuildingFunction, ArrayList<String>>();
}
