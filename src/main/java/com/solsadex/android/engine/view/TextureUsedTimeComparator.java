/*
 * Sorts textures and bitmap resources by last use time, oldest first, so the least recently used
 * ones come first when a sorted list is walked.
 */
package com.solsadex.android.engine.view;

import com.solsadex.game.view.texture.Texture;

import java.util.Comparator;

/** Orders Textures or BitmapResources from the least recently used. */
public class TextureUsedTimeComparator implements Comparator<Object> {

	@Override
	public int compare(Object a, Object b) {
		return Long.compare(lastUse(a), lastUse(b));
	}

	private static long lastUse(Object o) {
		return o instanceof Texture ? ((Texture) o).getLastUseTime() : ((BitmapResource) o).getLastUseTime();
	}
}
