/*
 * Shows a gold icon with a Number child that holds the amount. In vertical mode the number sits
 * below the icon, centered, in a font one third of the icon size. Otherwise it sits to the right,
 * left-aligned, at half the icon size.
 */
package com.pelnonor.commons;

import com.solsadex.game.GameContext;
import com.solsadex.game.model.ui.FontType;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.model.ui.Number;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextureInfo;

public class GoldCounter extends Icon {
	
	private Number goldNumber;

	public GoldCounter(GameContext ctx, long gold, int iconSize, boolean vertical, FontType fontType) {
		super(ctx, new TextureInfo(RpgPack.ITEMS1, 2), V2d.V0, false);
		V2d pos;
		if(vertical)	{
			pos = new V2d(0, -iconSize/2);
		}
		else	{
			pos = new V2d(iconSize/2, 0);
		}
		goldNumber =  new Number(ctx, pos, gold, fontType, vertical ? iconSize/3 : iconSize/2, vertical ? TextAlign.CENTER : TextAlign.LEFT, true);
		getSpriteModel().setRequestedSize(new V2d(iconSize));
		add(goldNumber);
	}
	
	public GoldCounter(GameContext ctx, long gold, int iconSize) {
		this(ctx, gold, iconSize, false, FontType.BLACK);
	}
		
	public void setNumber(long gold)	{
		goldNumber.setNumber(gold);		
	}
	
	/**
	 * Adds the value to the shown amount. A negative value subtracts from it.
	 */
	public void addNumber(long number)	{
		goldNumber.setNumber(goldNumber.getNumber()+number);
	}
}
