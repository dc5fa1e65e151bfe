package com.solsadex.android.engine;

/** Memory budgets of TextureManager; it changes them by heap size and on GL out-of-memory. */
public class EngineStatics {
	/** bytes of decoded ground and tile bitmaps kept for building big tiles */
	public static int MAX_LOADED_BITMAPS = 14000000;
	/** area of the uploaded textures, counted as width * height * 3; a frame's textures must fit */
	public static int MAX_LOADED_RESOURCES = 24000000;
}
