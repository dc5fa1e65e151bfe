/*
 * Maps each sound effect constant to the short asset name it carries, and exposes that name
 * through getName to satisfy the Sound interface used by the effects layer.
 */
package com.pelnonor.commons;

import com.solsadex.game.effects.Sound;

/**
 * Class defines sound effects
 * 
 * 
 */
public enum SoundDefinitions implements Sound {

	SWORD1("sword1"), SWORD2("sword2"), SHOT1("shot1"), SHOT2("shot2"), BOW(
			"bow"), DEATH("death"), SELL("sell"), CLICK("click"), DESTROY(
			"destroy"), MONSTER1("monster1"), MONSTER2("monster2"), GROAN(
			"groan"), MAGIC("magic"), HAMMER("hammer"), BUZZ("buzz"), OPEN(
			"open"), GHOST("ghost"), CHICKEN("chicken"), CROW("crow"), CHOP(
			"chop"), COW("cow"), HIT("hit");
	private String name;

	private SoundDefinitions(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

}
