/*
 * TextInfo moves LOADED to RELOAD whenever its drawn content changes.
 */
package com.solsadex.game.view.model;

/**
 * Upload state of a texture. RELOAD: loaded, but must be dropped and built again.
 */
public enum TextureState {
	UNLOADED, LOADED, RELOAD
}
