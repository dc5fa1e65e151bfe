/*
 * Drives TextureManager against a recording GL proxy: a pack, a text label and a big tile of the
 * tutorial map each get a texture name from getId, and the proxy's set of live names must match
 * them. Rebuilding the big tile without its tree must delete its old name and its foreground name
 * and make one new name. Last, a shrunk budget makes one more load evict the least recently used
 * texture while a later one stays.
 */
package com.solsadex.android.engine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import com.solsadex.android.engine.EngineStatics;
import com.solsadex.android.engine.io.FilesManagerImpl;
import com.solsadex.game.TerrainDefinitions;
import com.solsadex.game.TexturePack;
import com.solsadex.game.model.BigTile;
import com.solsadex.game.model.Tile;
import com.solsadex.game.model.TiledBackground;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.TextureState;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.stubs.GlStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class TextureManagerTest {

	@Test
	public void loadsPackTextAndBigTileThenEvictsTheLeastRecentlyUsed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FilesManagerImpl files = new FilesManagerImpl(app);
		TerrainDefinitions.addFromFile(files);
		TextureManager tm = new TextureManager(files, app.getAssets());
		TiledBackground map = TiledBackground.readTiledBackground(files.openAssetsInputStream("maps/0.0.tileset"));
		tm.setBigTileSize(map.getBigTileSize());
		GlStandIn gpu = new GlStandIn();
		TexturePack pack = new TexturePack("minimap_marks", new V2d(16));
		TextInfo text = new TextInfo("Hello", 20, Color.WHITE);
		BigTile bigTile = map.getBigTile(1, 1); // holds a tree: its crown goes to the foreground

		// Each setCurrentTime stamps the getId calls after it, which fixes the order of use that
		// eviction goes by later: pack at 1, text at 2, big tile at 3.
		tm.setCurrentTime(1);
		int packId = tm.getId(gpu.gl, pack);
		tm.setCurrentTime(2);
		int textId = tm.getId(gpu.gl, text);
		tm.setCurrentTime(3);
		int tileId = tm.getId(gpu.gl, bigTile);
		assertEquals(64, pack.getWidth());
		assertTrue(bigTile.hasForeground());
		// Three requests give four names, because the tree gives the big tile a second texture for
		// its foreground.
		assertEquals(new TreeSet<Integer>(Arrays.asList(packId, textId, tileId, bigTile.getForegroundTextureId())),
				gpu.textures);

		// tiles from the server: the big tile is built again under a new name, without a tree
		map.updateBigTile(new V2d(1, 1), new ArrayList<Tile>());
		int rebuiltId = tm.getId(gpu.gl, bigTile);
		assertNotEquals(tileId, rebuiltId);
		assertFalse(bigTile.hasForeground());
		assertEquals(new TreeSet<Integer>(Arrays.asList(packId, textId, rebuiltId)), gpu.textures);

		int budget = EngineStatics.MAX_LOADED_RESOURCES;
		try {
			// The budget is built from the text's own area and is small enough that loading the
			// minimap goes over it; the static is shared, so finally puts it back.
			EngineStatics.MAX_LOADED_RESOURCES = (text.getWidth() * text.getHeight() + 256 * 256) * 3;
			tm.setCurrentTime(4);
			tm.getId(gpu.gl, new TexturePack("minimaps/0.0", V2d.V64));
		} finally {
			EngineStatics.MAX_LOADED_RESOURCES = budget;
		}
		assertEquals(TextureState.UNLOADED, pack.isLoaded());
		assertFalse(gpu.textures.contains(packId));
		assertEquals(TextureState.LOADED, text.isLoaded());
	}
}
