/*
 * Pair of callbacks, one for a window opening and one for its closing.
 */
package com.pelnonor.commons;

/**
 * Told by every window when it opens and when it closes.
 */
public interface UIWindowListener {
	void onWindowOpened();

	void onWindowClosed();
}
