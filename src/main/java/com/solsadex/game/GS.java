package com.solsadex.game;

/**
 * Engine switches.
 */
public class GS {
	/**
	 * Extra texture-loading logs in TextureManager.
	 */
	public static boolean DEBUG = false;
}
