/*
 * Three fixed variants; by declaration order their ordinals are RPG 0, MMO 1, OMEGA 2.
 */
package com.pelnonor.logic;

/**
 * Game variant (LogicGS.gameType).
 */
public enum GAME {
	RPG, MMO, OMEGA
}
