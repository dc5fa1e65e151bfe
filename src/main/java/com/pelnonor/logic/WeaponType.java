/*
 * Weapon kinds, including a value for having no weapon.
 */
package com.pelnonor.logic;

public enum WeaponType {
    SWORD,
    BOW,
    AXE,
    CLUB,
    WAND,
    NO_WEAPON
}
