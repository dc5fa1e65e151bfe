/*
 * State kept on each texture for TextureManager: the uploaded name, load state, size and last use
 * time, all read and written through these accessors.
 */
package com.solsadex.game.view.texture;

import com.solsadex.game.view.model.TextureState;

/**
 * Anything TextureManager can upload to OpenGL: packs, texts and big tiles.
 */
public interface Texture {
	/** OpenGL texture name, 0 when not loaded. */
	int getPrivateData();

	void setPrivateData(int privateData);

	TextureState isLoaded();

	void setLoaded(TextureState loaded);

	/** Frame time of the last draw; the least recently used textures are unloaded first. */
	long getLastUseTime();

	void setLastUseTime(long lastUseTime);

	/** Size in pixels of the uploaded image. */
	int getWidth();

	int getHeight();
}
