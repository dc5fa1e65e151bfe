/*
 * Lists the entity actions this game defines for the engine's EntityAction type.
 */
package com.belteza.mmo.network;

import com.solsadex.game.model.EntityAction;

public enum EntityActionDefinitions implements EntityAction {
	MANA_REGENERATE,
	STOP,
	DEATH,
	ATTACK,
	MOVE;
	
}
