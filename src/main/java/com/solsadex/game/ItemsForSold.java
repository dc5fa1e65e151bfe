/*
 * Window that shows one item another player is selling, with the title, the item and its gold
 * price, and lets the hero accept. Construction lays out the title, a one-item storage, the price
 * and a close button. Tapping the item opens an ItemDescription with a buy button, which runs buy.
 * Accepting needs a free backpack slot and sends the offer packet itself back over the client.
 * Closing for any reason clears the visible flag, which owners poll through isVisible.
 */
package com.solsadex.game;

import com.belteza.mmo.network.MMONetwork.PacketPlayerSellItem;
import com.esotericsoftware.kryonet.Client;
import com.pelnonor.commons.Backpack;
import com.pelnonor.commons.GameWindow;
import com.pelnonor.commons.GoldCounter;
import com.pelnonor.commons.ItemDescription;
import com.pelnonor.commons.ItemView;
import com.pelnonor.commons.RpgPack;
import com.pelnonor.commons.UIWindowListener;
import com.pelnonor.logic.ItemManager;
import com.solsadex.game.model.ui.Button;
import com.solsadex.game.model.ui.OnClickListener;
import com.solsadex.game.model.ui.TextLabel;
import com.solsadex.game.util.V2d;
import com.solsadex.game.view.texture.TextAlign;
import com.solsadex.game.view.texture.TextInfo;
import com.solsadex.game.view.texture.TextureInfo;

import java.util.ArrayList;

/**
 * Another player's offer: the seller's name, the item and its price. Tapping the item shows it
 * with a buy button; the close button (or back) declines, which sends nothing.
 */
public class ItemsForSold extends GameWindow {

	private PacketPlayerSellItem offer;
	private Client client;
	private boolean visible = true;

	public ItemsForSold(GameContext ctx, ItemManager itemManager, UIWindowListener uiWindowListener, Backpack backpack,
			PacketPlayerSellItem offer, Client client, V2d screenSize) {
		super(ctx, uiWindowListener, itemManager, backpack);
		this.offer = offer;
		this.client = client;
		int iconSize = UIHelper.getIconSize().getX();

		addBackground();
		TextInfo text = new TextInfo(offer.toHero + " " + ctx.getNotificationsManager().getString("player_selling_for"),
				(int) (iconSize * 0.4), -1);
		text.setAlign(TextAlign.CENTER);
		add(new TextLabel(ctx, text, new V2d(screenSize.getX() / 2, screenSize.getY() - (int) (iconSize * 0.4))));
		ArrayList<Integer> item = new ArrayList<Integer>();
		item.add(offer.itemId);
		setStorageItems(item, 0, 1, 0, false);
		addSpace(new GoldCounter(ctx, offer.price, iconSize), 1);

		Button decline = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 11),
				new V2d(screenSize.getX() - iconSize / 2, screenSize.getY() - iconSize / 2), false);
		decline.setSize(UIHelper.getIconSize());
		decline.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				close();
				return true;
			}
		});
		add(decline);
	}

	@Override
	public void itemClicked(ItemView itemView, int storageId) {
		final ItemDescription itemDescription = new ItemDescription(ctx, itemView, true, true, true);
		// Starts at V0; addButton decides where the button sits in the description.
		Button buy = new Button(ctx, new TextureInfo(RpgPack.ACTION_BUTTONS, 0), V2d.V0, false);
		buy.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				// The description closes first, then buy may close this window as well.
				itemDescription.close();
				buy();
				return true;
			}
		});
		itemDescription.addButton(buy, 1);
	}

	/**
	 * Accepts by returning the offer unchanged (seller, item, price) to the server, which matches
	 * it with the pending offer, takes the gold and moves the item.
	 */
	private void buy() {
		if (backpack.hasFreeSpace()) {
			// Lowers the free-space count at once, before the server moves the item, so a second
			// purchase cannot count on the same slot.
			backpack.decreaseFreeSpace();
			client.sendTCP(offer);
			close();
		} else {
			ctx.getNotificationsManager().showNotification("BACKPACK_IS_FULL", 0);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	@Override
	public void close() {
		visible = false;
		super.close();
	}
}
