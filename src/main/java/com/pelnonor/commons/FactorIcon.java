/*
 * Shows one character stat as an icon with its value and an upgrade button that spends level
 * points on it. One click adds a single point, but with more than 20 points available it asks for
 * a number to spend at once. The upgrade button is kept in the LevelPoints container only while
 * points remain; updateLevelPoints redraws the remaining count on it or removes it.
 */
package com.pelnonor.commons;

import com.pelnonor.logic.RpgFactors;
import com.solsadex.game.GameContext;
import com.solsadex.game.TextInputListener;
import com.solsadex.game.TextInputType;
import com.solsadex.game.model.FactorType;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.FontType;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.util.L;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.HashMap;

public class FactorIcon extends Icon {
	/**
	 * Frame indexes in the FACTORS texture; only these four factor types can be shown.
	 */
	private static HashMap<FactorType, Integer> factorToIcon = new HashMap<FactorType, Integer>();
	static {
		factorToIcon.put(FactorType.DAMAGE, 1);
		factorToIcon.put(RpgFactors.ARMOR, 0);
		factorToIcon.put(RpgFactors.DEXTERITY, 2);
		factorToIcon.put(RpgFactors.MAX_MANA, 3);
	}
	private Button upgradeButton;
	private com.solsadex.game.model.ui.Number number;
	private int slotSize;
	private LevelPoints levelPoints;

	public FactorIcon(GameContext ctx, final FactorType factorType, int value, int slotSize, V2d position, final LevelPoints levelPoints) {
		super(ctx, new TextureInfo(RpgPack.FACTORS, factorToIcon.get(factorType)), position, false);
		this.slotSize = slotSize;
		this.levelPoints = levelPoints;
		// The stat icon is 0.8 by 0.4 slots, so a 100 slot gives 80 by 40.
		V2d paramIconSize = new V2d((int) (slotSize * 0.8), (int) (slotSize * 0.4));
		number = new com.solsadex.game.model.ui.Number(ctx, new V2d( (int) (slotSize * 1.2 / 3), 0), value, FontType.BLACK, slotSize / 3, TextAlign.LEFT);
		add(number);
		getSpriteModel().setRequestedSize(paramIconSize);

		// The upgrade button is placed 1.2 slots right of the icon and sized to 0.4 of a slot.
		upgradeButton = new Button(ctx, new TextureInfo(RpgPack.UI_ICONS, 0), V2d.add(getSpriteModel().getPosition(), new V2d((int) (slotSize * 1.2), 0)), false);
		V2d upgradeSize = new V2d((int) (slotSize * .4));
		upgradeButton.getSpriteModel().setRequestedSize(upgradeSize);
		upgradeButton.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				L.d(this, "clicked");
				// More than 20 points opens a number input; otherwise a single point is spent.
				if (levelPoints.getLevelPoints() > 20) // many points: ask how many to spend at once
					addManyLevelPoints(factorType.getId());
				else {
					// The shown value goes up before the point is spent in LevelPoints.
					number.setNumber(number.getNumber() + 1);
					levelPoints.spendLevelPoint(factorType.getId(), 1);
				}
				return true;
			}
		});
		// The button is added only when points exist, and updateLevelPoints then draws the count
		// on it.
		if (levelPoints.getLevelPoints() > 0) {
			levelPoints.add(upgradeButton);
			updateLevelPoints();
		}
	}

	private void addManyLevelPoints(final int type) {
		FactorType factor = FactorType.getFactor(type);
		String label = ctx.getNotificationsManager().getString(factor.getName()) + " +";
		ctx.getGameListener().showTextInput(TextInputType.NUMBER, new TextInputListener() {
			@Override
			public void onTextEntered(String str) {
				try {
					// Text that is not a number throws NumberFormatException, which is caught, so
					// nothing is spent.
					int count = Integer.valueOf(str);
					// Capped at the points available; entering 50 with 30 left spends 30.
					if (count > levelPoints.getLevelPoints())
						count = levelPoints.getLevelPoints();
					levelPoints.spendLevelPoint(type, count);
					number.setNumber(number.getNumber() + count);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

		}, label );
	}
	public void updateLevelPoints() {
		int points = levelPoints.getLevelPoints();
		// The old count is cleared first so the counts don't stack up.
		upgradeButton.removeAllPlayables();
		if (points > 0)
			upgradeButton.add(new com.solsadex.game.model.ui.Number(ctx, new V2d(), points, FontType.BLACK, slotSize / 3, TextAlign.CENTER));
		else
			levelPoints.remove(upgradeButton);
	}

	/**
	 * Adds the given change to the shown value without touching LevelPoints.
	 */
	public void changeNumber(int value) {
		number.setNumber(number.getNumber() + value);
	}

	public void hide() {
		levelPoints.remove(upgradeButton);
	}

	public Button getUpgradeButton() {
		return upgradeButton;
	}

}
