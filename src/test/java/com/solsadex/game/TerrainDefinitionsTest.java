/*
 * Loads the terrain list through FilesManagerImpl and checks the tree's 2 x 2 size, its obstacle
 * mask for subtype 1, that terrain 2 has no mask, that masks use only plain digits, and that an
 * unknown id gives null.
 */
package com.solsadex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.solsadex.android.engine.io.FilesManagerImpl;
import com.solsadex.game.map2d.impl.Terrain;
import com.solsadex.game.util.V2d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TerrainDefinitionsTest {

	@Test
	public void terrainListGivesSizesAndOneMaskPerSubtype() {
		TerrainDefinitions.addFromFile(new FilesManagerImpl(RuntimeEnvironment.getApplication()));
		Terrain tree = TerrainDefinitions.getTerrainById((byte) 1);
		assertEquals(new V2d(2), tree.getSize());
		// bottom row (trunk) stays behind the units, top row (crown) is drawn over them
		assertArrayEquals(new byte[] {1, 1, 0, 0}, tree.getObstacleMask(1));
		assertFalse(TerrainDefinitions.getTerrainById((byte) 2).hasObstacleMask());
		assertFalse(TerrainDefinitions.ADVANCED_MASK); // only 0 and 1 digits
		// Id 5 is not in the list, so the lookup must give null rather than throw.
		assertNull(TerrainDefinitions.getTerrainById((byte) 5));
	}
}
