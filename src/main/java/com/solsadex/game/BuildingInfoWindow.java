/*
 * Builds a popup that describes one building from a PacketBuildingInfoV2 and adds every part
 * straight to the popup layer, keeping no state of its own. Each position is derived from a
 * screen-centre anchor and the icon size. The parts are a full-screen shadow, a frame, a life bar,
 * a gold price, four stat icons with values, resource costs for an upgrade and a close button.
 * Both the close and OK buttons clear the whole popup layer, so the window goes away as a unit. OK
 * then either asks the listener to place the building or sends an upgrade request to the server.
 */
package com.solsadex.game;

import com.belteza.mmo.network.MMONetwork;
import com.pelnonor.commons.GoldCounter;
import com.pelnonor.commons.ItemView;
import com.pelnonor.commons.ProgressBar;
import com.pelnonor.commons.RpgPack;
import com.pelnonor.logic.Item;
import com.pelnonor.logic.ItemManager;
import com.pelnonor.logic.LogicHelper;
import com.pelnonor.logic.SpecialItems;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.FontType;
import com.solsadex.game.model.ui.Icon;
import com.solsadex.game.model.ui.Number;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextureInfo;

public class BuildingInfoWindow {

	public BuildingInfoWindow(final GameContext ctx, ItemManager itemManager, final MMONetwork.PacketBuildingInfoV2 buildingInfo,
			final EntityViewListener entityViewListener) {
		V2d size = ctx.getLayerManager().getScreenSize();
		int iconIntSize = UIHelper.getIconSize().getX();
		// Full icon width by half icon height, e.g. (64, 32) for 64-pixel icons; it sets the size
		// of the four stat icons.
		V2d iconHalfSize = new V2d(UIHelper.getIconSize().getX(), (int) (UIHelper.getIconSize().getX() * 0.5));
		// Anchor of the window. On an 800x480 screen with 64-pixel icons it is (400, 240 + 32) =
		// (400, 272), and the other elements are offset from it in multiples of the icon size.
		V2d pos = new V2d(size.getX() / 2, size.getY() / 2 + UIHelper.getIconSize().getX() / 2);
		Icon shadow = new Icon(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 7), 
				V2d.div(size, 2), V2d.add(size, 4), false);
		Icon bground = new Icon(ctx, new TextureInfo(RpgPack.FRAME, 0), pos, false);
		V2d frameSize = new V2d(iconIntSize * 6, (int) (iconIntSize * 4.5));
		bground.getSpriteModel().setRequestedSize(frameSize);
		
		ProgressBar lifeBar = new ProgressBar(ctx, (int) (iconIntSize*0.6), 
				new V2d(pos.getX(), (int)(pos.getY() + iconIntSize*1.7)), "bar");
		int life = buildingInfo.life;
		// A life of 0 shows a full bar labelled with the maximum only. The OK button below treats
		// the same value as the case for choosing a building position.
		if (life == 0) {
			lifeBar.setProgress(100, "hp " + LogicHelper.roundValue(buildingInfo.maxLife));
		} else {
			// The percentage is computed in double so that life * 100 cannot overflow int, then
			// truncated: a life of 150 out of 200 gives 75.
			lifeBar.setProgress((int) (((double) life * 100 / buildingInfo.maxLife)), 
					"hp " + LogicHelper.roundValue(life) + "/" + LogicHelper.roundValue(buildingInfo.maxLife));
		}

		Icon damage = new Icon(ctx, new TextureInfo(RpgPack.FACTORS, 1), V2d.V0, false);
		Icon armor = new Icon(ctx, new TextureInfo(RpgPack.FACTORS, 0), V2d.V0, false);
		Icon dexterity = new Icon(ctx, new TextureInfo(RpgPack.FACTORS, 2), V2d.V0, false);
		Icon range = new Icon(ctx, new TextureInfo(SpecificPack.RANGE, 0), V2d.V0, false);
		
		// Each value is placed at an x of icon size / 1.5, which is 42 for 64-pixel icons, and is
		// then attached to its stat icon or resource item.
		Number dmgVal = new Number(ctx, new V2d((int)(iconIntSize/1.5), 0), 
				buildingInfo.damage, FontType.BLACK, iconIntSize/2, TextAlign.LEFT);
		Number armorVal = new Number(ctx, new V2d((int)(iconIntSize/1.5), 0), 
				buildingInfo.armor, FontType.BLACK, iconIntSize/2, TextAlign.LEFT);
		Number dexVal = new Number(ctx, new V2d((int)(iconIntSize/1.5), 0), 
				buildingInfo.dexterity, FontType.BLACK, iconIntSize/2, TextAlign.LEFT);
		Number rangeVal = new Number(ctx, new V2d((int)(iconIntSize/1.5), 0), 
				buildingInfo.range, FontType.BLACK, iconIntSize/2, TextAlign.LEFT);
		Number upgradeP = new Number(ctx, new V2d((int)(iconIntSize/1.5), 0), 
				buildingInfo.upgradePlanks, FontType.BLACK, iconIntSize/2, TextAlign.LEFT);
		Number upgradeS = new Number(ctx, new V2d((int)(iconIntSize/1.5), 0), 
				buildingInfo.upgradeStones, FontType.BLACK, iconIntSize/2, TextAlign.LEFT);
		
		damage.add(dmgVal);
		armor.add(armorVal);
		dexterity.add(dexVal);
		range.add(rangeVal);
		
		GoldCounter counter = new GoldCounter(ctx, buildingInfo.price, iconIntSize, false, FontType.BLACK);
		counter.setPosition(new V2d(pos.getX() - iconIntSize / 2, pos.getY() - iconIntSize / 2));

		// The close button sits 2.4 icons along x and 1.7 icons along y from the anchor, level
		// with the life bar: (553, 380) in the 800x480 example.
		V2d close = new V2d((int) (pos.getX() + iconIntSize * 2.4), 
				(int) (pos.getY() +  iconIntSize * 1.7));
		Button closeBtn = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 11), close, false);
		closeBtn.setSize(new V2d((int)(iconIntSize*0.7)));
		
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				ctx.getLayerManager().getPopupLayer().clear();
				return true;
			}
		});
		
		// The plank and stone items are created only to draw the resource icons; the upgrade
		// amounts come from the numbers attached to them below.
		Item item = itemManager.createItemById(SpecialItems.PLANK.id);
		
		ItemView plank = new ItemView(ctx, item, false);
		plank.setPosition(new V2d(pos.getX() - iconIntSize*2, (int)(pos.getY() - iconIntSize*1.5)));
		plank.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
		
		Item sitem = itemManager.createItemById(SpecialItems.STONE.id);
		ItemView stone = new ItemView(ctx, sitem, false);
		stone.setPosition(new V2d(pos.getX() + iconIntSize, (int)(pos.getY() - iconIntSize*1.5)));
		stone.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
		plank.getContainedPlayables().add(upgradeP);
		stone.getContainedPlayables().add(upgradeS);
		
		damage.getSpriteModel().setRequestedSize(iconHalfSize);
		armor.getSpriteModel().setRequestedSize(iconHalfSize);
		dexterity.getSpriteModel().setRequestedSize(iconHalfSize);
		range.getSpriteModel().setRequestedSize(iconHalfSize);
		
		damage.setPosition(new V2d(pos.getX() - iconIntSize*2, pos.getY() + iconIntSize));
		armor.setPosition(new V2d(pos.getX() - iconIntSize*2, pos.getY() + iconIntSize/3));
		dexterity.setPosition(new V2d(pos.getX() + iconIntSize, pos.getY() + iconIntSize));
		range.setPosition(new V2d(pos.getX() + iconIntSize, pos.getY() + iconIntSize/3));
		
		ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
		ctx.getLayerManager().getPopupLayer().addPlayable(bground);
		ctx.getLayerManager().getPopupLayer().addPlayable(lifeBar);
		ctx.getLayerManager().getPopupLayer().addPlayable(counter);
		
		ctx.getLayerManager().getPopupLayer().addPlayable(damage);
		ctx.getLayerManager().getPopupLayer().addPlayable(armor);
		ctx.getLayerManager().getPopupLayer().addPlayable(dexterity);
		ctx.getLayerManager().getPopupLayer().addPlayable(range);
		
		ctx.getLayerManager().getPopupLayer().addPlayable(closeBtn);
		// Resource costs appear only when an upgrade needs at least one plank or stone.
		if(buildingInfo.upgradePlanks > 0 || buildingInfo.upgradeStones > 0) {
			ctx.getLayerManager().getPopupLayer().addPlayable(plank);
			ctx.getLayerManager().getPopupLayer().addPlayable(stone);
		}
		
		// OK is offered for a building with zero life or one flagged for upgrade.
		if(buildingInfo.life == 0 || buildingInfo.upgrade) {
			V2d posOk = new V2d(pos.getX(), (int)(pos.getY() - iconIntSize * 2.7));
			Button ok = new Button(ctx, new TextureInfo(RpgPack.ACTION_BUTTONS, 2), posOk, false);
			ok.setSize(UIHelper.getIconSize());
			ctx.getLayerManager().getPopupLayer().addPlayable(ok);
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public boolean onClick() {
					// Clearing comes before the listener or network call, so anything those calls
					// add to the popup layer is not wiped by this handler.
					ctx.getLayerManager().getPopupLayer().clear();
					if (buildingInfo.life == 0) {
						entityViewListener.onChooseBuildingPosition(buildingInfo.id);
					} else {
						// The upgrade request names the building by uniqueId, while the placement
						// path above passes id.
						entityViewListener.getClient().sendTCP(new MMONetwork.PacketClanBuildingUpgradeV2(buildingInfo.uniqueId));
					}
					return true;
				}
			});
		}
	}

}
