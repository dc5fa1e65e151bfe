package com.solsadex.game.map2d.impl;

/** Logic view of a map; the client keeps none (Scenario.getGameMap returns null). */
public class GameMap {
}
