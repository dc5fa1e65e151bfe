/*
 * Three terrain kinds, each with a byte id. updateTiledBackground walks every big tile of a
 * background and sets its terrain from its ground type; tiles whose ground type matches no rule
 * keep their terrain.
 */
package com.pelnonor.logic;

import com.solsadex.game.map2d.impl.TerrainType;
import com.solsadex.game.model.BigTile;
import com.solsadex.game.model.TiledBackground;

public enum TerrainTypeDefinitions implements TerrainType {
    OBSTACLE((byte) 0),
    GROUND((byte) 1),
    WATER((byte) 2);

    private byte id;

    private TerrainTypeDefinitions(byte id) {
        this.id = id;
    }

    public byte getId() {
        return id;
    }

    public static void updateTiledBackground(TiledBackground tiledBackground) {
        for (int x = 0; x < tiledBackground.getMapTilesSize().getX(); x++) {
            for (int y = 0; y < tiledBackground.getMapTilesSize().getY(); y++) {
                BigTile bigTile = tiledBackground.getBigTile(x, y);
                int type = bigTile.getGroundType();
                // Checked before the range test below, so types 4 and 10 become obstacles even
                // though 4 is under 9.
                if (type == 4 || type == 10) {
                    bigTile.setTerrainType(OBSTACLE.getId());
                } else if (type < 9 || type == 11 || type == 12) {
                    bigTile.setTerrainType(GROUND.getId());
                } else if (type == 9) {
                    bigTile.setTerrainType(WATER.getId());
                }

            }
        }
    }

}
