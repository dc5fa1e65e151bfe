/*
 * Keeps one static java.util.Random, created without a seed, so every caller in the game draws
 * from the same sequence.
 */
package com.solsadex.game.util;

import java.util.Random;

/**
 * One shared random source for the game.
 */
public class RandomGenerator {
	private static final Random RANDOM = new Random();

	/** Random value from 0 to n - 1. */
	public static int nextInt(int n) {
		return RANDOM.nextInt(n);
	}

	public static boolean nextBoolean() {
		return RANDOM.nextBoolean();
	}
}
