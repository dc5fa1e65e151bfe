/*
 * Static logging front that builds the Android log tag from the source object's class, or from the
 * source itself when it is a Class, so callers can pass either this or a class literal.
 */
package com.solsadex.game.util;

import android.util.Log;

/**
 * Logging through android.util.Log; the tag is the simple name of the given object's class, or of
 * the given Class.
 */
public class L {

	public static void d(Object source, String message) {
		Log.d(tag(source), message);
	}

	public static void error(Object source, String message, Throwable throwable) {
		Log.e(tag(source), message, throwable);
	}

	public static void error(Object source, String message) {
		Log.e(tag(source), message);
	}

	private static String tag(Object source) {
		// A null source throws NullPointerException here, before anything is logged.
		Class<?> c = source instanceof Class ? (Class<?>) source : source.getClass();
		// anonymous classes have no simple name
		return c.getSimpleName().length() > 0 ? c.getSimpleName() : c.getName();
	}
}
