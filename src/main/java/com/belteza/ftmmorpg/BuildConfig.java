package com.belteza.ftmmorpg;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
