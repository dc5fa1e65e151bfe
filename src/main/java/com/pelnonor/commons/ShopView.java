/*
 * Abstract shop window with two storage areas: the shop's stock in row 0 and the player's backpack
 * below a gold counter. Tapping an item opens an ItemDescription with a buy or sell button.
 * buySellItem updates gold, backpack space and the local id list, then hands the actual transfer
 * to the subclass's buyItem or sellItem. Shop items are priced with priceSellRatio and backpack
 * items with priceBuyRatio.
 */
package com.pelnonor.commons;

import com.pelnonor.logic.Item;
import com.pelnonor.logic.ItemHelper;
import com.pelnonor.logic.ItemManager;
import com.pelnonor.logic.ItemParam;
import com.pelnonor.logic.ItemType;
import com.pelnonor.logic.WeaponType;
import com.solsadex.game.GameContext;
import com.solsadex.game.UIHelper;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.ArrayList;

abstract public class ShopView extends GameWindow {

	private Button buySellButton;
	private WeaponType weaponType;
	protected float priceSellRatio;
	private float priceBuyRatio;
	protected int gold;
	private ArrayList<Integer> backpackItemIds;
	private GoldCounter goldCounter;
	private int backpackRow;

	public ShopView(GameContext gameContext, WeaponType weaponType,
			UIWindowListener uiWindowListener, ItemManager itemManager,
			int gold, ArrayList<Integer> backpackItemIds,
			ArrayList<Integer> shopItemIds, float priceSellRatio,
			float priceBuyRatio, Backpack backpack) {
		super(gameContext, uiWindowListener, itemManager, backpack);
		this.weaponType = weaponType;
		this.priceSellRatio = priceSellRatio;
		this.priceBuyRatio = priceBuyRatio;
		this.gold = gold;
		this.backpackItemIds = backpackItemIds;
		this.backpack = backpack;

		// Order matters: the shop row is laid out first, addSpace then returns the row after the
		// gold counter, and the backpack items start there.
		addBackground();
		setStorageItems(shopItemIds, priceSellRatio, 0, 0, false);
		goldCounter = new GoldCounter(gameContext, gold,
				UIHelper.getIconSize().getX());
		backpackRow = addSpace(goldCounter, 0);
		setStorageItems(backpackItemIds, priceBuyRatio, backpackRow,
				backpack.getFreeSpace(), true);
	}

	@Override
	public void itemClicked(final ItemView itemView, int storageId) {
		final Item item = itemView.getItem();
		final ItemDescription itemDescription = new ItemDescription(
				ctx,
				itemView,
				ItemHelper.isForCharacterClass(weaponType, item),
				true, true);
		final boolean buy = storageId == 0;
		buySellButton = new Button(ctx, new TextureInfo(RpgPack.ACTION_BUTTONS, buy ? 0 : 1), V2d.V0, false);
		itemDescription.addButton(buySellButton, 1);
		// The button's own sound is cleared; buySellItem plays the sell sound only when a purchase
		// or sale goes through.
		buySellButton.setClickSound(null);
		buySellButton.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				buySellItem(itemView, buy);
				itemDescription.close();
				return true;
			}
		});
		itemView.getItem().getParam(ItemParam.PRICE);
		if (storageId == 0) {
			buySellButton.setTextureInfo(new TextureInfo(RpgPack.ACTION_BUTTONS, 0));
		} else {
			buySellButton.setTextureInfo(new TextureInfo(RpgPack.ACTION_BUTTONS, 1));
		}
	}

	private void buySellItem(ItemView itemView, boolean buy) {
		Item item = itemView.getItem();
		int price = item.getParam(ItemParam.PRICE);
		if (buy) {
			// Items priced 0 or below cannot be bought. Gold is checked against roundPrice(price *
			// priceSellRatio), e.g. price 100 at ratio 1.5 checks roundPrice(150.0).
			if (price > 0
					&& gold >= roundPrice(price * priceSellRatio)) {
				// Beasts skip the backpack-space check and are not added to backpackItemIds.
				if (item.getType() == ItemType.BEAST) {
					gold -= roundPrice(item.getParam(ItemParam.PRICE) * priceSellRatio);
					ctx.getEffectsManager().playSound(SoundDefinitions.SELL);
					buyItem(item.getId());
				} else if (backpack.hasFreeSpace()) {
					// Space is reserved and the id recorded before gold is deducted and buyItem
					// runs.
					backpack.decreaseFreeSpace();
					backpackItemIds.add(item.getId());
					gold -= roundPrice(item.getParam(ItemParam.PRICE) * priceSellRatio);
					ctx.getEffectsManager().playSound(SoundDefinitions.SELL);
					buyItem(item.getId());
				} else {
					ctx.getNotificationsManager().showNotification("BACKPACK_IS_FULL", 0);
				}
			} else {
				ctx.getNotificationsManager().showNotification("NOT_ENOUGH_MONEY", 0);
			}
		} else {
			// Selling needs no check; the item's price times priceBuyRatio, rounded, is credited.
			backpack.increaseFreeSpace();
			gold += roundPrice(item.getParam(ItemParam.PRICE) * priceBuyRatio);
			sellItem(item.getId());
			// Boxing to Integer selects remove(Object), deleting the first matching id rather than
			// the element at that index.
			backpackItemIds.remove(new Integer(item.getId()));
			ctx.getEffectsManager().playSound(SoundDefinitions.SELL);
			// Only the sell path redraws the backpack here; the buy path does not.
			refreshBackpack(backpackItemIds, gold);
		}
	}

	/**
	 * Replaces the stored list and gold, then rebuilds the backpack row with the current free
	 * space and updates the counter.
	 */
	public void refreshBackpack(ArrayList<Integer> backpackItemIds, int gold) {
		this.backpackItemIds = backpackItemIds;
		this.gold = gold;
		setStorageItems(backpackItemIds, priceBuyRatio, backpackRow,
				backpack.getFreeSpace(), true);
		goldCounter.setNumber(gold);
	}
	
	public void refresh() {
		refreshBackpack(backpackItemIds, gold);
	}
	
	public void refreshShop(ArrayList<Integer> shopItemIds) {
		setStorageItems(shopItemIds, priceSellRatio, 0, 0, false);
	}
	
	protected abstract void buyItem(int itemId);

	protected abstract void sellItem(int itemId);
}
