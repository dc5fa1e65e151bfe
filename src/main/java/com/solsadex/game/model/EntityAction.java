package com.solsadex.game.model;

/**
 * Marker of an action an entity can take (see EntityActionDefinitions).
 */
public interface EntityAction {
}
