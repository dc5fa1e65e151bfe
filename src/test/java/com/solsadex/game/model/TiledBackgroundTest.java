/*
 * Reads map files straight from src/main/assets with a plain FileInputStream, so it runs without
 * Robolectric and needs the working directory to be the module root. It checks the tutorial map's
 * sizes and first tile, the map types of two maps, the terrain types after TerrainTypeDefinitions
 * updates the big tiles, and how the camera offset follows a playable.
 */
package com.solsadex.game.model;

import static org.junit.Assert.assertEquals;

import com.pelnonor.logic.MapType;
import com.pelnonor.logic.TerrainTypeDefinitions;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.model.SpriteModel;
import com.solsadex.game.view.texture.TextureInfo;

import org.junit.Test;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TiledBackgroundTest {

	private static TiledBackground read(String mapName) throws IOException {
		try (InputStream is = new FileInputStream("src/main/assets/maps/" + mapName + ".tileset")) {
			return TiledBackground.readTiledBackground(is);
		}
	}

	@Test
	public void readsTheTutorialMapWithItsTilesAndType() throws IOException {
		TiledBackground map = read("0.0");
		assertEquals(new V2d(12, 12), map.getMapTilesSize());
		assertEquals(new V2d(3072, 3072), map.getMapPixelSize()); // 96 cells: the hero starts at (80,80)
		Tile tree = map.getBigTile(1, 1).getTiles().get(0);
		assertEquals(1, tree.getTerrain());
		assertEquals(new V2d(4, 0), tree.getPosition());
		assertEquals(MapType.FOREST, MapType.getMapType(map));
		assertEquals(MapType.SNOWLAND, MapType.getMapType(read("1.0")));
	}

	@Test
	public void terrainTypesFollowGroundTypes() throws IOException {
		TiledBackground map = read("0.0");
		TerrainTypeDefinitions.updateTiledBackground(map);
		assertEquals(TerrainTypeDefinitions.WATER.getId(), map.getBigTile(0, 0).getTerrainType());
		assertEquals(TerrainTypeDefinitions.OBSTACLE.getId(), map.getBigTile(3, 8).getTerrainType());
		assertEquals(TerrainTypeDefinitions.GROUND.getId(), map.getBigTile(5, 5).getTerrainType());
	}

	@Test
	public void cameraCentresTheFollowedPlayableInsideTheMap() throws IOException {
		TiledBackground map = read("1.0"); // 1024 px square
		map.setScreenSize(new V2d(400, 300));
		Playable hero = new Playable(null);
		hero.spriteModel = new SpriteModel((TextureInfo) null, new V2d(500, 600));
		map.setMovablePlayable(hero);
		// The offset is the hero's position minus half the screen: 500 - 200 = 300 and 600 - 150 =
		// 450.
		assertEquals(new V2d(300, 450), map.getOffset());
		hero.getSpriteModel().setPosition(new V2d(50, 1000));
		// Clamped to the map: x would be 50 - 200 = -150, so it becomes 0; y would be 1000 - 150 =
		// 850, past 1024 - 300 = 724, so it becomes 724.
		assertEquals(new V2d(0, 724), map.getOffset());
		map.setScreenSize(new V2d(1200, 300)); // wider than the map: centred
		// The screen is 176 px wider than the 1024 px map, so x becomes -(1200 - 1024) / 2 = -88.
		assertEquals(-88, map.getOffset().getX());
	}
}
