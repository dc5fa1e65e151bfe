/*
 * Static helper that closes any Closeable without throwing, so an error on close never reaches the
 * caller.
 */
package com.solsadex.game.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

	/**
	 * Closes the stream, ignoring null and any error on close.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignore) {
				// nothing to do when closing fails
			}
		}
	}
}
