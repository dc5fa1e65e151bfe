/*
 * Loads terrain definitions from the asset file terrain.list into a static table indexed by id,
 * and serves lookups from that table. Each line is split on single spaces into id, size and type,
 * followed by an optional walking cost, an optional subtype and optional obstacle-mask rows.
 * getTerrainById returns null until addFromFile has run.
 */
package com.solsadex.game;

import com.solsadex.game.map2d.impl.Terrain;
import com.solsadex.game.util.FilesManager;
import com.solsadex.game.util.IOUtil;
import com.solsadex.game.util.L;
import com.solsadex.game.util.V2d;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TerrainDefinitions {
	
	/**
	 * Holds slots 0 to 126, so an id outside that range throws during loading.
	 */
	private static SpecificTerrain allTerrain[] = new SpecificTerrain[127];
	public static boolean ADVANCED_MASK = false;
	
	public static void addFromFile(FilesManager f)
	{
		BufferedReader br = null;
		try {
			String strLine;
			br = new BufferedReader(new InputStreamReader(f.openAssetsInputStream("terrain.list")));
			while ((strLine = br.readLine()) != null)   {
				String t[] = strLine.split(" ");
				byte id = (byte)Integer.parseInt(t[0]);
				L.d(TerrainDefinitions.class, "load terrain id="+ id);
				V2d size = V2d.fromString(t[1]);
				
				byte type = (byte) Integer.parseInt(t[2]);
				byte walkingCost = 127;
				byte subType = 0;
				byte obstacleMask[][] = null;
				if (t.length >= 4){
					walkingCost = (byte)Integer.parseInt(t[3]);
					
					// A cost of -1 in the file means the same as an omitted cost, 127.
					if (walkingCost == -1)
						walkingCost = 127;
				}
				if (t.length >= 5)
					subType = (byte)Integer.parseInt(t[4]);
				if ( t.length >= 6){
					// Each token from the sixth on becomes one mask row, so "110" becomes {1,1,0}.
					// A digit above 1, such as '2', turns ADVANCED_MASK on, and nothing turns it
					// back off.
					obstacleMask = new byte[t.length-5][];
					for(int i=0;i<t.length-5;i++)
					{
						String obs = t[i+5];
						
						obstacleMask[i] = new byte[obs.length()];
						for (int j=0; j<obs.length();j++)
						{
							Byte m =  (byte) (obs.charAt(j)-('0'));
							obstacleMask[i][j]= m;
							if (m > 1) 
								ADVANCED_MASK = true;
						}
					}
				}
				allTerrain[id] = new SpecificTerrain(id, size, walkingCost, type, subType, obstacleMask);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtil.closeQuietly(br);
		}
	}
	
	
	public static Terrain getTerrainById(byte id)
	{
		return allTerrain[id];
	}
}
