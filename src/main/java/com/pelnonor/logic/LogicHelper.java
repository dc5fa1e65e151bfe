package com.pelnonor.logic;

public class LogicHelper {

	/**
	 * Shortens values above 10000 to whole thousands with a "k" suffix
	 */
	public static String roundValue(int value) {
		// Integer division truncates, so 10999 shows as "10k" while 10000 stays "10000".
		return value > 10000 ? value/1000 + "k" : String.valueOf(value);
	}
}
