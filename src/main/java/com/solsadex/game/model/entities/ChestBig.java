/*
 * Large chest: same texture logic as Chest, with its own pack and an id base of 3000.
 */
package com.solsadex.game.model.entities;

import com.solsadex.game.GameContext;
import com.solsadex.game.SpecificPack;

public class ChestBig extends Chest
{
	public ChestBig(GameContext ctx) {
		super(ctx);
		pack = SpecificPack.CHESTS_BIG;
		firstNumber = 3000;
	}
}
