/*
 * Owns the grid of big tiles read from a tileset stream and computes the camera offset over it.
 * readTiledBackground builds the grid once, and updateBigTile later replaces the contents of one
 * tile, which marks its texture for a rebuild. getOffset combines the map's pixel size, the
 * visible size given to setScreenSize and the position of the followed playable, and clamps each
 * axis through cameraStart.
 */
package com.solsadex.game.model;

import com.solsadex.game.util.V2d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The map: a grid of big tiles and the camera over it. Map px are OpenGL style, origin at the
 * bottom left.
 */
public class TiledBackground {
	/**
	 * Indexed as [x][y], where x runs along a row and y counts rows from the bottom.
	 */
	private final BigTile[][] bigTiles;
	private final int bigTileSize;
	private String mapName;
	/** visible map area in px */
	private V2d screenSize = new V2d();
	private Playable movablePlayable;

	private TiledBackground(BigTile[][] bigTiles, int bigTileSize) {
		this.bigTiles = bigTiles;
		this.bigTileSize = bigTileSize;
	}

	/**
	 * Reads a maps/&lt;name&gt;.tileset text: the first line is "bigTilesX bigTilesY bigTileSizePx",
	 * then one line per big tile, row by row from the bottom row, left to right:
	 * "groundType[ terrain,subtype,cellX,cellY,transformation]...", cells counted from the big
	 * tile's bottom-left corner.
	 */
	public static TiledBackground readTiledBackground(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		// Fields are split on single spaces, so two spaces in a row give an empty field that
		// parseInt rejects with NumberFormatException.
		String[] head = br.readLine().trim().split(" ");
		int w = Integer.parseInt(head[0]);
		int h = Integer.parseInt(head[1]);
		int size = Integer.parseInt(head[2]);
		// Width comes first, because the outer array runs along x.
		BigTile[][] bigTiles = new BigTile[w][h];
		// Lines come row by row from the bottom, so y is the outer loop and x the inner one.
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				String line = br.readLine();
				if (line == null) {
					throw new IOException("tileset ends at big tile " + x + "," + y);
				}
				String[] t = line.trim().split(" ");
				// Token 0 is the ground type and each later token is one comma-separated tile; a
				// line with only a ground type gives an empty list.
				ArrayList<Tile> tiles = new ArrayList<Tile>(t.length - 1);
				for (int i = 1; i < t.length; i++) {
					String[] v = t[i].split(",");
					tiles.add(new Tile(Byte.parseByte(v[0]), Byte.parseByte(v[1]),
							new V2d(Integer.parseInt(v[2]), Integer.parseInt(v[3])), Integer.parseInt(v[4])));
				}
				// Every big tile takes the edge size from the header.
				bigTiles[x][y] = new BigTile(Byte.parseByte(t[0]), tiles, size);
			}
		}
		return new TiledBackground(bigTiles, size);
	}

	public BigTile getBigTile(int x, int y) {
		return bigTiles[x][y];
	}

	/** Number of big tiles in x and y. */
	public V2d getMapTilesSize() {
		// Needs at least one column, because the height is read from the first one; for example,
		// 10 columns of 8 give (10,8).
		return new V2d(bigTiles.length, bigTiles[0].length);
	}

	public int getBigTileSize() {
		return bigTileSize;
	}

	public V2d getMapPixelSize() {
		// For example, 10 x 8 big tiles of 256 px give 2560 x 2048 map px.
		return V2d.mul(getMapTilesSize(), bigTileSize);
	}

	/** Tiles sent by the server replace those of one big tile (grid position). */
	public void updateBigTile(V2d bigTilePosition, ArrayList<Tile> tiles) {
		// The position is used directly as array indices, so one outside the grid throws
		// ArrayIndexOutOfBoundsException.
		bigTiles[bigTilePosition.getX()][bigTilePosition.getY()].setTiles(tiles);
	}

	public void setScreenSize(V2d screenSize) {
		this.screenSize = new V2d(screenSize);
	}

	public V2d getScreenSize() {
		return screenSize;
	}

	/** The camera keeps this playable (the hero) in the middle of the visible area. */
	public void setMovablePlayable(Playable movablePlayable) {
		this.movablePlayable = movablePlayable;
	}

	/**
	 * Map px of the visible area's bottom-left corner: centred on the followed playable (on the map
	 * centre while there is none) and kept inside the map; a map smaller than the view is centred.
	 */
	public V2d getOffset() {
		V2d map = getMapPixelSize();
		// The followed playable must have a sprite model, and its position is taken as map px.
		V2d focus = movablePlayable != null ? movablePlayable.getSpriteModel().getPosition() : V2d.div(map, 2);
		return new V2d(cameraStart(focus.getX(), screenSize.getX(), map.getX()),
				cameraStart(focus.getY(), screenSize.getY(), map.getY()));
	}

	private static int cameraStart(int focus, int view, int map) {
		// Worked example for view 800 and map 2560: focus 300 gives -100, which is raised to 0;
		// focus 2500 gives 2100, which is lowered to 1760. For view 800 and map 600, it gives
		// -100, so the smaller map sits centred.
		return view >= map ? (map - view) / 2 : Math.max(0, Math.min(focus - view / 2, map - view));
	}

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}
}
