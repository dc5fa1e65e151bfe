/*
 * Immutable event of type 7 that holds the new visible size and a flag telling receivers whether
 * only the map area changed, so the UI layout can stay as it is.
 */
package com.solsadex.game.event;

import com.solsadex.game.util.V2d;

/**
 * Screen size change (type 7). miniMapOnly: only the visible map area changed (zoom), the UI keeps
 * its layout.
 */
public class ScreenResizeEvent extends Event {
	private final V2d size;
	private final boolean miniMapOnly;

	public ScreenResizeEvent(V2d size, boolean miniMapOnly) {
		super(7);
		this.size = size;
		this.miniMapOnly = miniMapOnly;
	}

	public V2d getSize() {
		return size;
	}

	public boolean isMiniMapOnly() {
		return miniMapOnly;
	}
}
