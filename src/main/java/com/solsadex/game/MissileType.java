/*
 * Defines seven missile kinds as plain constants, with no fields or methods.
 */
package com.solsadex.game;

public enum MissileType {
    /**
     * Ordinals follow this order, so reordering changes each constant's ordinal() value.
     */
    ARROW, MAGIC, CANON, FIRE_ARROW, FISH, KNIFE, AXE,
}
