package com.solsadex.game.model;

/**
 * Marker of what a unit is doing (see UnitStateDefinitions).
 */
public interface UnitState {
}
